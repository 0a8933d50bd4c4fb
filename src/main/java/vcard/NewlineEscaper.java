package vcard;

public final class NewlineEscaper
{
  /**
   * Replaces every line break (CR, LF or CRLF) with a literal backslash followed by 'n'.
   * Returns the input itself if it contains no line break.
   */
  public static String escapeNewlines(final String input)
  {
    // Stays null until the first line break, so input without one is returned as is, without a
    // copy.
    StringBuilder escapedBuilder = null;
    char lastCharacter = 0;

    for (int i = 0; i < input.length(); ++i)
    {
      final char currentCharacter = input.charAt(i);

      if (currentCharacter != '\r' && currentCharacter != '\n')
      {
        if (escapedBuilder != null) escapedBuilder.append(currentCharacter);
      }
      else
      {
        if (escapedBuilder == null)
        {
          escapedBuilder = new StringBuilder(input.length() * 2);
          escapedBuilder.append(input, 0, i);
        }

        // An LF right after a CR is skipped, so CRLF gives a single "\n": "a\r\nb" becomes
        // "a\\nb".
        if (!(currentCharacter == '\n' && lastCharacter == '\r'))
        {
          escapedBuilder.append("\\n");
        }
      }

      lastCharacter = currentCharacter;
    }

    return escapedBuilder != null ? escapedBuilder.toString() : input;
  }
}
