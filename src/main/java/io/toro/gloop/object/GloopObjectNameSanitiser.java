/*
 * Turns arbitrary text into a Java-identifier-style name: accents are stripped, other non-ASCII
 * characters dropped, characters outside ASCII letters, digits, '$' and '_' replaced by '_', and
 * reserved words or names starting with xml or a non-identifier character get a leading '_'.
 * Results for non-empty input other than a lone $ are kept in a shared LRU cache keyed by the
 * unmodified input.
 */
package io.toro.gloop.object;

import io.toro.gloop.util.LRUCache;

import java.text.Normalizer;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class GloopObjectNameSanitiser {

    /**
     * Holds up to 1000 input-to-result pairs; a hit skips all the work below.
     */
    private static LRUCache<String, String> cache = new LRUCache<String, String>(1000);
    private static final List reservedWords = Arrays.asList("abstract", "continue", "for", "new", "switch", "assert", "default", "goto", "package",
            "synchronized", "boolean", "do", "if", "private", "this", "break", "double", "implements", "protected", "throws", "byte", "else", "import",
            "public", "throws", "case", "enum", "instanceof", "return", "transient", "catch", "extends", "int", "short", "try", "char", "final", "interface",
            "static", "void", "class", "finally", "long", "strictfp", "volatile", "const", "float", "native", "super", "while", "true", "false", "null");
    private final static char a = 'a', z = 'z', A = 'A', Z = 'Z', _0 = '0', _9 = '9';
    private static Pattern asciiMatcher = Pattern.compile("[^\\p{ASCII}]");

    /**
     * Replaces illegal java identifier characters and prefixes reserved words
     * - note this removes all accents
     * e.g Catégorie Entreprise -> Categorie_Entreprise
     */
    static String sanitiseObjectName(String proposedName) {
        String original = proposedName;
        // Null or empty input returns null and is never cached.
        if (proposedName == null || proposedName.length() == 0) {
            return null;
        }
        String cachedName = cache.get(proposedName);
        if (cachedName != null) {
            return cachedName;
        }
        // A lone $ is returned unchanged and is not cached.
        if ("$".equals(proposedName)) {
            return proposedName;
        }

        // Remove accents
        proposedName = Normalizer.normalize(proposedName, Normalizer.Form.NFD);
        // Decomposition splits an accented letter into the base letter plus a combining mark, and
        // this drops the mark with every other non-ASCII character; an all-Cyrillic name becomes
        // empty.
        proposedName = asciiMatcher.matcher(proposedName).replaceAll("");
              
        // Names starting with "xml" get an underscore prefix
        if (proposedName.startsWith("xml")) { 
            proposedName = "_" + proposedName;
        }

        char[] chars = proposedName.toCharArray();

        char[] newName = new char[chars.length];
        
        // An empty result or a character that cannot start an identifier gets a '_' prefix: -x
        // becomes _-x and then __x, and empty text ends as _.
        if (chars.length == 0 || !Character.isJavaIdentifierStart(chars[0])) {
            proposedName = "_" + proposedName;
            chars = proposedName.toCharArray();
            newName = new char[chars.length];
        }


        for (int i = 0; i < chars.length; i++) {
            final char it = chars[i];
            if (it >= a && it <= z) {
                newName[i] = it;
            } else if (it >= A && it <= Z) {
                newName[i] = it;
            } else if (it >= _0 && it <= _9 && i > 0) {
                newName[i] = it;
            } else if (it == '$' || it == '_') {
                newName[i] = it;
            } else {
                newName[i] = '_';
            }
        }
        proposedName = new String(newName);
        // Reserved words are checked after replacement, so class becomes _class.
        if (reservedWords.contains(proposedName)) {
            proposedName = "_" + proposedName;
        }
        cache.put(original, proposedName);
        return proposedName;
    }

}
