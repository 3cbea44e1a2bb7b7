/*
 * Compiles globs into java.util.regex patterns by quoting each run of ordinary characters and
 * translating the two wildcards. The varargs form skips null and empty globs and compiles each
 * remaining glob separately.
 */
package solrafen.frameworks.io.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Turns globs into regular expressions: '*' matches any run of characters, '/' included, and '?'
 * one character; every other character is taken literally.
 */
public class GlobPattern {

  private GlobPattern() {
  }

  /**
   * @return one pattern a non-empty glob, or null when no glob is given
   */
  public static Pattern[] createPattern(boolean pCaseInsensitive, String... pGlobs) {
    if(pGlobs == null) {
      return null;
    }
    final List<Pattern> result = new ArrayList<Pattern>(pGlobs.length);
    for(String glob : pGlobs) {
      if(glob != null && glob.length() > 0) {
        result.add(createPattern(pCaseInsensitive, glob));
      }
    }
    // Null comes back both for a null array and for one holding only null or empty globs, never an
    // empty array.
    return result.isEmpty() ? null : result.toArray(new Pattern[result.size()]);
  }

  public static Pattern createPattern(boolean pCaseInsensitive, String pGlob) {
    final StringBuilder regex = new StringBuilder(pGlob.length() + 8);
    // Ordinary characters are gathered and quoted as one run: "a.b*c" becomes \Qa.b\E.*\Qc\E, so
    // the dot stays literal.
    final StringBuilder literal = new StringBuilder();
    for(int i = 0; i < pGlob.length(); i++) {
      final char c = pGlob.charAt(i);
      if(c == '*' || c == '?') {
        if(literal.length() > 0) {
          regex.append(Pattern.quote(literal.toString()));
          literal.setLength(0);
        }
        regex.append(c == '*' ? ".*" : ".");
      } else {
        literal.append(c);
      }
    }
    if(literal.length() > 0) {
      regex.append(Pattern.quote(literal.toString()));
    }
    // DOTALL is always on so '*' and '?' also match line breaks; case-insensitive matching adds
    // UNICODE_CASE so it covers non-ASCII letters.
    return Pattern.compile(regex.toString(),
        pCaseInsensitive ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.DOTALL : Pattern.DOTALL);
  }
}
