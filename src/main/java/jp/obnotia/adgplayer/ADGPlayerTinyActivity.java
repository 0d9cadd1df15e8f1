/*
 * Declares a public class with no fields or methods.
 */
package jp.obnotia.adgplayer;

public class ADGPlayerTinyActivity {
}
