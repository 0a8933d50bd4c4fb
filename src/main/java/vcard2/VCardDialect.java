package vcard2;

/**
 * Picks quirks the writer applies; a null dialect applies none.
 */
public enum VCardDialect {
	/**
	 * Writes vCards with quirks for Microsoft Outlook.
	 */
	OUTLOOK
}
