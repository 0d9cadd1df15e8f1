/*
 * Builds a horizontal bar that holds a close icon at the start, a title and subtitle column that
 * fills the middle, and a menu icon at the end that shows only when options exist. Both icons are
 * strokes painted by the inner drawable over a fill that turns gray while pressed, so no image
 * files are used. Taps go to the one listener: the close icon calls onBackClicked, and a popup
 * menu entry calls onOptionSelected with that entry's position in the option list. release drops
 * the listener, the menu button and the options, so the bar must not take new options afterwards.
 */
package jp.obnotia.adgplayer.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils.TruncateAt;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * ActivityのタイトルバーにあたるViewクラス
 */
public class TitleBar extends LinearLayout {

	/*
	 * セットアップ系。
	 */

	private int buttonSize;

	/**
	 * May be null; taps made while it is null do nothing, and menu entries then report that they
	 * were not handled.
	 */
	private TitleBarListener listener;

	private TextView titleView;
	private TextView subTitleView;

	private ImageView menuButton;
	/**
	 * An entry's position in this list becomes its menu item id, which is the index passed to
	 * onOptionSelected.
	 */
	private ArrayList<String> optionList = new ArrayList<String>();

	private void initViews(Context context) {
		setOrientation(LinearLayout.HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);

		float scale = getResources().getDisplayMetrics().density;
		int padding = (int) Math.floor(1 * scale);
		// 48 dp fixes both the icon size and the bar height; at density 3.0 that is 144 px, with 3
		// px padding.
		buttonSize = (int) Math.floor(48 * scale);
		FrameLayout.LayoutParams paramsButton = new FrameLayout.LayoutParams(
				buttonSize, buttonSize);

		ImageView imageButton;

		// Uses a 4 px stroke for the cross, with a transparent normal fill and a gray fill while
		// pressed.
		imageButton = createIconButton(
				padding,
				paramsButton,
				createIconDrawable(ActionIconDrawable.icon_close, Color.WHITE, 4, padding,
						0, 0xff888888));
		imageButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onBackClicked();
				}
			}
		});
		addView(imageButton);

		LinearLayout.LayoutParams paramsTitle = new LinearLayout.LayoutParams(
				0, ViewGroup.LayoutParams.WRAP_CONTENT);
		// A width of 0 with weight 1 lets the title column take all the space between the two
		// icons.
		paramsTitle.weight = 1.0f;

		LinearLayout layoutTitle = new LinearLayout(context);
		layoutTitle.setOrientation(LinearLayout.VERTICAL);
		addView(layoutTitle, paramsTitle);

		titleView = new TextView(context);
		titleView.setTextColor(Color.WHITE);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
		titleView.setSingleLine();
		titleView.setEllipsize(TruncateAt.END);
		// Both title lines stay gone until they get non-empty text, so an empty column takes no
		// height.
		titleView.setVisibility(View.GONE);
		layoutTitle.addView(titleView);

		subTitleView = new TextView(context);
		subTitleView.setTextColor(Color.WHITE);
		subTitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		subTitleView.setSingleLine();
		subTitleView.setEllipsize(TruncateAt.END);
		subTitleView.setVisibility(View.GONE);
		layoutTitle.addView(subTitleView);

		// Uses a 10 px stroke, so the three short segments drawn for the menu icon show as round
		// dots.
		menuButton = createIconButton(
				padding,
				paramsButton,
				createIconDrawable(ActionIconDrawable.icon_menu, Color.WHITE, 10,
						padding, 0, 0xff888888));

		// Stays hidden until setOptionList gets at least one label.
		menuButton.setVisibility(View.GONE);
		menuButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showOptionMenu(v);
			}
		});
		addView(menuButton);
	}

	/*
	 * パブリック系。
	 */

	public TitleBar(Context context) {
		super(context);
		initViews(context);
		setBackgroundColor(Color.LTGRAY);
	}

	/**
	 * After this call, optionList and menuButton are null, so setOptionList and the popup menu
	 * must not be used again.
	 */
	public void release() {
		listener = null;
		menuButton = null;
		if (optionList != null) {
			optionList.clear();
			optionList = null;
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Fixes the height at buttonSize, whatever the content asks for, so the bar is always one
		// icon tall.
		setMeasuredDimension(widthMeasureSpec, buttonSize);
	}

	public void setOptionList(String... labels) {
		// Replaces the list rather than adding to it; null labels or an empty list hide the menu
		// icon.
		optionList.clear();
		if (labels != null) {
			for (int i = 0; i < labels.length; i++) {
				optionList.add(labels[i]);
			}
		}
		if (optionList.size() > 0) {
			menuButton.setVisibility(View.VISIBLE);
		} else {
			menuButton.setVisibility(View.GONE);
		}
	}

	public void setSubTitle(String title) {
		// A null or empty title clears the text and hides the line; WebViewPanel passes an empty
		// title to hide a stale page title until a new one arrives.
		if (title != null && title.length() > 0) {
			subTitleView.setText(title);
			subTitleView.setVisibility(View.VISIBLE);
		} else {
			subTitleView.setText("");
			subTitleView.setVisibility(View.GONE);
		}
	}

	public void setTitle(String title) {
		if (title != null && title.length() > 0) {
			titleView.setText(title);
			titleView.setVisibility(View.VISIBLE);
		} else {
			titleView.setText("");
			titleView.setVisibility(View.GONE);
		}
	}

	public void setTitleViewListener(TitleBarListener listener) {
		this.listener = listener;
	}

	/**
	 * オプション選択時のリスナー
	 */
	public interface TitleBarListener {

		/**
		 * 戻るボタン選択時のコールバック<br>
		 */
		void onBackClicked();

		/**
		 * オプション選択時のコールバック<br>
		 */
		void onOptionSelected(int index);
	}

	/*
	 * プライベート系。
	 */

	private StateListDrawable createIconDrawable(
			int iconType, int iconColor, int stroke, int lineMargin, int color, int pressedColor) {
		ActionIconDrawable normal = new ActionIconDrawable();
		normal.setColor(color);
		normal.setIconParams(iconType, iconColor, stroke, lineMargin);

		ActionIconDrawable pressed = new ActionIconDrawable();
		pressed.setColor(pressedColor);
		pressed.setIconParams(iconType, iconColor, stroke, lineMargin);

		StateListDrawable states = new StateListDrawable();
		// The pressed state is added first because a StateListDrawable uses the first state that
		// matches, and a pressed button is also enabled.
		states.addState(new int[] { android.R.attr.state_pressed }, pressed);
		states.addState(new int[] { android.R.attr.state_enabled }, normal);
		return states;
	}

	private ImageView createIconButton(int buttonMargin,
			ViewGroup.LayoutParams params, Drawable icon) {
		ImageView imageButton = new ImageView(getContext());
		imageButton.setAlpha(1.0f);
		imageButton.setBackgroundColor(Color.TRANSPARENT);
		imageButton.setPadding(buttonMargin, buttonMargin, buttonMargin, buttonMargin);
		imageButton.setLayoutParams(params);
		// The icon is set as the background, so it fills the whole button size, and the padding
		// does not shrink it.
		imageButton.setBackground(icon);
		return imageButton;
	}

	private void showOptionMenu(View anchor) {
		// The popup is rebuilt on each tap from the current list, so changes to the option list
		// show up on the next open.
		PopupMenu menu = new PopupMenu(getContext(), anchor);

		Menu root = menu.getMenu();
		for (int i = 0; i < optionList.size(); i++) {
			root.add(Menu.NONE, i, Menu.NONE, optionList.get(i));
		}
		menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				if (listener != null) {
					// The item id set when the menu was built is the option's index in optionList.
					listener.onOptionSelected(item.getItemId());
					return true;
				} else {
					return false;
				}
			}
		});
		menu.show();
	}

	/**
	 * アクションアイコン用の内部ドロアブルクラス
	 */
	private class ActionIconDrawable extends GradientDrawable {

		private static final int icon_close = 0;
		private static final int icon_menu = 1;

		/**
		 * -1 matches neither icon type, so draw paints only the base fill until setIconParams
		 * runs.
		 */
		private int iconType = -1;

		private int color;
		private int strokeWidth;
		private int inset;

		ActionIconDrawable() {
			super();
		}

		public void setIconParams(int type, int color, int strokeWidth, int inset) {
			iconType = type;
			this.color = color;
			this.strokeWidth = strokeWidth;
			this.inset = inset;
		}

		@TargetApi(Build.VERSION_CODES.LOLLIPOP)
		@Override
		public void draw(Canvas canvas) {
			// The base fill is drawn first, so the icon strokes sit on top of the normal or
			// pressed color.
			super.draw(canvas);
			int width = canvas.getWidth();
			int height = canvas.getHeight();
			// Draws a cross inside the middle third, pulled in by inset; on a 144 px square with
			// inset 3, wset is 48, so the lines run from 51 to 93 on both axes.
			if (iconType == icon_close) {
				int wset = width / 3;
				int hset = height / 3;
				int x1 = wset + inset;
				int y1 = hset + inset;
				int x2 = (width - wset) - inset;
				int y2 = (height - hset) - inset;
				Path path = new Path();
				path.moveTo(x1, y1);
				path.lineTo(x2, y2);
				path.moveTo(x2, y1);
				path.lineTo(x1, y2);
				path.close();

				Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
				paint.setColor(color);
				paint.setStrokeWidth(strokeWidth);
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeCap(Paint.Cap.ROUND);
				paint.setStrokeJoin(Paint.Join.ROUND);
				canvas.drawPath(path, paint);
			} else if (iconType == icon_menu) {
				int x = width / 2;
				int hset = height / 3;
				int y1 = hset + inset;
				int y2 = height / 2;
				int y3 = (height - hset) - inset;
				Path path = new Path();
				path.moveTo(x, y1);
				path.lineTo(x, y1 + 1);
				path.moveTo(x, y2);
				path.lineTo(x, y2 + 1);
				path.moveTo(x, y3);
				path.lineTo(x, y3 + 1);
				path.close();

				Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
				paint.setColor(color);
				paint.setStrokeWidth(strokeWidth);
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeCap(Paint.Cap.ROUND);
				paint.setStrokeJoin(Paint.Join.ROUND);
				canvas.drawPath(path, paint);
			}
		}
	}

}
