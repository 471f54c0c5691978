/*
 * Converts a string of Arabic and Persian letters into positional presentation characters, then
 * reorders it for left-to-right drawing. shapeArabic drives the whole pipeline. It picks each
 * letter's form from shapeTable by looking at its neighbours, then calls reverseArabicRuns and
 * collapses the lam-alef pairs with replaceSubstring. It then rebuilds the line from Latin/digit
 * runs and word-reversed other runs, and finishes with fixPunctuation and a last reverseString.
 * The three static StringBuffers are shared by every call, and each user clears the buffer before
 * writing to it.
 */
package com.renrolia.circuit;

import java.util.Vector;

/**
 * Shapes Arabic and Persian text into presentation forms and reorders it
 * for left-to-right rendering.
 */
public final class ArabicShaper 
{
		/**
		 * Two-character sequence that shapeArabic replaces, after shaping and reordering, with the
		 * single character lamAlefIsolated.
		 */
		private static final String initialLamAlef = new StringBuffer().append(String.valueOf('\uFEDF')).append(String.valueOf('\uFE8E')).toString();

        /**
         * Second two-character sequence, replaced after shaping and reordering by the single
         * character lamAlefFinal.
         */
        private static final String medialLamAlef = new StringBuffer().append(String.valueOf('\uFEE0')).append(String.valueOf('\uFE8E')).toString();

        private static final String lamAlefIsolated = String.valueOf('\uFEFB');

        private static final String lamAlefFinal = String.valueOf('\uFEFC');

        /**
         * One row per supported letter, holding the base code point in letter plus four positional
         * forms. shapeArabic finds a row by linear search on letter. A letter with no row is
         * copied unchanged, even when it lies inside the handled range.
         */
        final private static PinSet[] shapeTable =
        {
            new PinSet('\u0630', '\uFEAC', '\uFEAB', '\uFEAC', '\uFEAB'), 
            new PinSet('\u062F', '\uFEAA', '\uFEA9', '\uFEAA', '\uFEA9'), 
            new PinSet('\u062C', '\uFE9E', '\uFE9F', '\uFEA0', '\uFE9D'), 
            new PinSet('\u062D', '\uFEA2', '\uFEA3', '\uFEA4', '\uFEA1'), 
            new PinSet('\u062E', '\uFEA6', '\uFEA7', '\uFEA8', '\uFEA5'), 
            new PinSet('\u0647', '\uFEEA', '\uFEEB', '\uFEEC', '\uFEE9'), 
            new PinSet('\u0639', '\uFECA', '\uFECB', '\uFECC', '\uFEC9'), 
            new PinSet('\u063A', '\uFECE', '\uFECF', '\uFED0', '\uFECD'), 
            new PinSet('\u0641', '\uFED2', '\uFED3', '\uFED4', '\uFED1'), 
            new PinSet('\u0642', '\uFED6', '\uFED7', '\uFED8', '\uFED5'), 
            new PinSet('\u062B', '\uFE9A', '\uFE9B', '\uFE9C', '\uFE99'), 
            new PinSet('\u0635', '\uFEBA', '\uFEBB', '\uFEBC', '\uFEB9'), 
            new PinSet('\u0636', '\uFEBE', '\uFEBF', '\uFEC0', '\uFEBD'), 
            new PinSet('\u0637', '\uFEC2', '\uFEC3', '\uFEC4', '\uFEC1'), 
            new PinSet('\u0643', '\uFEDA', '\uFEDB', '\uFEDC', '\uFED9'), 
            new PinSet('\u0645', '\uFEE2', '\uFEE3', '\uFEE4', '\uFEE1'), 
            new PinSet('\u0646', '\uFEE6', '\uFEE7', '\uFEE8', '\uFEE5'), 
            new PinSet('\u062A', '\uFE96', '\uFE97', '\uFE98', '\uFE95'), 
            new PinSet('\u0627', '\uFE8E', '\uFE8D', '\uFE8E', '\uFE8D'), 
            new PinSet('\u0644', '\uFEDE', '\uFEDF', '\uFEE0', '\uFEDD'), 
            new PinSet('\u0628', '\uFE90', '\uFE91', '\uFE92', '\uFE8F'), 
            new PinSet('\u064A', '\uFEF2', '\uFEF3', '\uFEF4', '\uFEF1'), 
            new PinSet('\u0633', '\uFEB2', '\uFEB3', '\uFEB4', '\uFEB1'), 
            new PinSet('\u0634', '\uFEB6', '\uFEB7', '\uFEB8', '\uFEB5'), 
            new PinSet('\u0638', '\uFEC6', '\uFEC7', '\uFEC8', '\uFEC5'), 
            new PinSet('\u0632', '\uFEB0', '\uFEAF', '\uFEB0', '\uFEAF'), 
            new PinSet('\u0648', '\uFEEE', '\uFEED', '\uFEEE', '\uFEED'), 
            new PinSet('\u0629', '\uFE94', '\uFE93', '\uFE93', '\uFE93'), 
            new PinSet('\u0649', '\uFEF0', '\uFEEF', '\uFEF0', '\uFEEF'), 
            new PinSet('\u0631', '\uFEAE', '\uFEAD', '\uFEAE', '\uFEAD'), 
            new PinSet('\u0624', '\uFE86', '\uFE85', '\uFE86', '\uFE85'), 
            new PinSet('\u0621', '\uFE80', '\uFE80', '\uFE80', '\uFE80'), 
            new PinSet('\u0626', '\uFE8A', '\uFE8B', '\uFE8C', '\uFE89'), 
            new PinSet('\u0623', '\uFE84', '\uFE83', '\uFE84', '\uFE83'), 
            new PinSet('\u0622', '\uFE82', '\uFE81', '\uFE82', '\uFE81'), 
            new PinSet('\u0625', '\uFE88', '\uFE87', '\uFE88', '\uFE87'),
            new PinSet('\u067e', '\ufb57', '\ufb58', '\ufb59', '\ufb56'), 
            new PinSet('\u0686', '\ufb7b', '\ufb7c', '\ufb7d', '\ufb7a'), 
            new PinSet('\u0698', '\ufb8b', '\ufb8a', '\ufb8b', '\ufb8a'), 
            new PinSet('\u06a9', '\ufb8f', '\ufb90', '\ufb91', '\ufb8e'), 
            new PinSet('\u06af', '\ufb93', '\ufb94', '\ufb95', '\ufb92'), 
            new PinSet('\u06cc', '\ufbfd', '\ufef3', '\ufef4', '\ufbfc'), 
            new PinSet('\u06c0', '\ufba5', '\ufba4', '\ufba5', '\ufba4') 
        };           
        
        /**
         * Holds one run at a time inside reverseArabicRuns; it is static, so every call reuses it
         * and clears it first.
         */
        private static StringBuffer reverseBuffer = new StringBuffer();

        /**
         * Collects the output of reverseArabicRuns; it is cleared and sized to the input at the
         * start of each call.
         */
        private static StringBuffer outputBuffer = new StringBuffer();

        /**
         * Shared by reverseString, shapeArabic and fixPunctuation. Each clears it before writing,
         * and its contents must be copied out before the next of them runs, because reverseString
         * overwrites it.
         */
        final private static StringBuffer scratchBuffer = new StringBuffer();

        /**
         * The four characters that fixPunctuation treats as leading punctuation and moves to the
         * end of a word.
         */
        private static char[] punctuation = 
        {   '!',
            '.',
            ',',
            '?'
        };    

        static
        {
            // Alternative form table; built but never used.
            PinSet[] legacyForms =
            {
                new PinSet('\u0630', '\u00b5', '\u0082', '\u00b5', '\u0082'),
                new PinSet('\u062f', '\u00b4', '\u0081', '\u00b4', '\u0081'),
                new PinSet('\u062c', '\u009b', '\u00b1', '\u00f9', '\u00bf'),
                new PinSet('\u062d', '\u009c', '\u00b2', '\u00fa', '\u00c0'),
                new PinSet('\u062e', '\u009d', '\u00b3', '\u00fe', '\u00c1'),
                new PinSet('\u0647', '\u00ac', '\u00e4', '\u0093', '\u00d5'),
                new PinSet('\u0639', '\u00c9', '\u00d3', '\u008b', '\u00a4'),
                new PinSet('\u063a', '\u00ca', '\u00dd', '\u008c', '\u00a5'),
                new PinSet('\u0641', '\u00a6', '\u00de', '\u008d', '\u00cc'),
                new PinSet('\u0642', '\u00a7', '\u00df', '\u008e', '\u00ce'),
                new PinSet('\u062b', '\u00bd', '\u00af', '\u00ea', '\u0099'),
                new PinSet('\u0635', '\u00c4', '\u00c8', '\u0087', '\u00a0'),
                new PinSet('\u0636', '\u00c5', '\u00cb', '\u0088', '\u00a1'),
                new PinSet('\u0637', '\u00c6', '\u00cd', '\u00cd', '\u00a2'),
                new PinSet('\u0643', '\u00cf', '\u00e0', '\u008f', '\u00a8'),
                new PinSet('\u0645', '\u00d2', '\u00e2', '\u0091', '\u00aa'),
                new PinSet('\u0646', '\u00d4', '\u00e3', '\u0092', '\u00ab'),
                new PinSet('\u062a', '\u00bd', '\u00af', '\u00ea', '\u0099'),
                new PinSet('\u0627', '\u00bb', '\u0080', '\u00bb', '\u0080'),
                new PinSet('\u0644', '\u00d1', '\u00e1', '\u0090', '\u00a9'),
                new PinSet('\u0628', '\u00bc', '\u00ae', '\u00e9', '\u0098'),
                new PinSet('\u064a', '\u00dc', '\u00e6', '\u0095', '\u00dc'),
                new PinSet('\u0633', '\u00c2', '\u00b8', '\u00b8', '\u009e'),
                new PinSet('\u0634', '\u00c3', '\u00b9', '\u00b9', '\u009f'),
                new PinSet('\u0638', '\u00c7', '\u00cd', '\u00cd', '\u00c7'),
                new PinSet('\u0632', '\u00b7', '\u00b7', '\u00b7', '\u00b7'),
                new PinSet('\u0648', '\u0094', '\u0094', '\u0094', '\u0094'),
                new PinSet('\u0629', '\u00da', '\u00da', '\u00da', '\u00da'),
                new PinSet('\u0649', '\u00dc', '\u00e6', '\u0095', '\u00dc'),
                new PinSet('\u0631', '\u00b6', '\u00b6', '\u00b6', '\u00b6'),
                new PinSet('\u0624', '\u00e7', '\u00e7', '\u00e7', '\u00e7'),
                new PinSet('\u0621', '\u00ba', '\u00ba', '\u00ba', '\u00ba'),
                new PinSet('\u0626', '\u00d7', '\u00e8', '\u0097', '\u00d7'),
                new PinSet('\u0623', '\u0080', '\u0080', '\u0080', '\u0080'),
                new PinSet('\u0622', '\u0080', '\u0080', '\u0080', '\u0080'),
                new PinSet('\u0625', '\u0080', '\u0080', '\u0080', '\u0080'),
                new PinSet('\u067e', '\u00bc', '\u00ae', '\u00e9', '\u0098'),
                new PinSet('\u0686', '\u009b', '\u00b1', '\u00f9', '\u00bf'),
                new PinSet('\u0698', '\u00b7', '\u00b7', '\u00b7', '\u00b7'),
                new PinSet('\u06a9', '\u00cf', '\u00e0', '\u008f', '\u00a8'),
                new PinSet('\u06af', '\u00cf', '\u00e0', '\u008f', '\u00a8'),
                new PinSet('\u06cc', '\u00dc', '\u00e6', '\u0095', '\u00dc'),
                new PinSet('\u06c0', '\u00ac', '\u00e4', '\u0093', '\u00d5')
            };
        }
        
    	private static final String reverseArabicRuns(String s) 
        {
            String text = s;
            try 
            {
                reverseBuffer.setLength(0);
                outputBuffer.setLength(0);
                outputBuffer.ensureCapacity(text.length());
                text = reverseString(text);
                char chars[] = text.toCharArray();
                int i = 0;
                while(i < text.length()) 
                {
                    if(chars[i] >= '\u03E8') 
                    {
                    	reverseBuffer.setLength(0);
                        // A '/' only extends a run that has already started; on its own it goes
                        // through the else branch unchanged.
                        while(i < text.length() && (chars[i] >= '\u03E8' || chars[i] == '/')) 
                            reverseBuffer.append(chars[i++]);
                        // reverse() works in place on reverseBuffer, which is cleared again before
                        // the next run.
                        outputBuffer.append(reverseBuffer.reverse());
                    } else 
                    {
                        outputBuffer.append(chars[i]);
                        i++;
                    }
                }
                text = outputBuffer.toString();
            }
            catch(Exception e ) 
            {
            }
            return text;
        } 
        
        /**
         * Reports whether c is in the 28-letter set of letters that connect on both sides.
         * shapeArabic uses this set for the previous neighbour and, together with a second list,
         * for the next one. Anything not listed, such as spaces, digits or Latin letters, returns
         * false.
         */
        private static final boolean joinsWithNext(char c) 
        {
            char dualJoining[] = 
            {
                '\u062C', '\u062D', '\u062E', '\u0647', '\u0639', '\u063A', '\u0641', '\u0642', '\u062B', '\u0635', 
                '\u0636', '\u0637', '\u0643', '\u0645', '\u0646', '\u062A', '\u0644', '\u0628', '\u064A', '\u0633', 
                '\u0634', '\u0638', '\u067E', '\u0686', '\u06A9', '\u06AF', '\u06CC', '\u0626'
            };
            for(int i = 0; i < dualJoining.length; i++) 
            {
                if(c == dualJoining[i])
                    return true;
            }
            return false;
        } 
        
        /**
         * Returns s reversed by way of the shared scratchBuffer; the result is a new String, so
         * later reuse of the buffer does not change it.
         */
        private static final String reverseString(String s ) 
        {
            scratchBuffer.setLength(0);
            scratchBuffer.append(s);
            return scratchBuffer.reverse().toString();
        } 
        
        /**
         * Returns the display-ready form of s, or an empty string for null. Forms are chosen from
         * the unshaped neighbours in chars, never from output that has already been shaped.
         */
        public static final String shapeArabic(String s) 
        {
        	
        	if ( s == null )
        	{
        		return "";
        	}
            char chars[] = s.toCharArray();
            // shaped has one slot per input character; shaping never changes the length, and only
            // the later lam-alef collapse shortens the text.
            char shaped[] = new char[chars.length];
            int i = 0;
            int form = 0;
            boolean joinsPrevious = false;
            for(i = 0; i < s.length(); i++) 
            {
                form = 0;
                if(chars[i] < '\u0621' || chars[i] > '\u064A') 
                    if( chars[i] != '\u067E' && chars[i] != '\u0686' && chars[i] != '\u0698' && chars[i] != '\u06A9' && chars[i] != '\u06AF' && chars[i] != '\u06CC' && chars[i] != '\u06C0') 
                    {
                        shaped[i] = chars[i];
                        continue;
                    }
                    
                // Linear search for the row of chars[i]. form ends at shapeTable.length when no
                // row matches, which selects the copy-through branch below.
                do 
                {
                    if(form >= shapeTable.length || shapeTable[form].letter == chars[i])
                        break;
                    form++;
                } while(true);
                boolean joinsNext;
                // joinsNext depends only on the next character: it is true when that character is
                // in the joinsWithNext set or in the 14-letter list below. The last character
                // never joins forward.
                if(i != s.length() - 1) 
                {
                    if(joinsWithNext(chars[i + 1])) 
                    {
                        joinsNext = true;
                    } else 
                    {
                        char next = chars[i + 1];
                        char rightJoining[] = 
                        {
                            '\u0627', '\u0623', '\u0625', '\u0622', '\u062F', '\u0630', '\u0631', '\u0632', '\u0648', '\u0624', 
                            '\u0629', '\u0649', '\u0698', '\u06C0'
                        };
                        boolean found = false;
                        for(int l = 0; l < rightJoining.length; l++) 
                        {
                            if(next != rightJoining[l])
                                continue;
                            found = true;
                            break;
                        }

                        joinsNext = found;
                    }
                } else
                {
                    joinsNext = false;
                }
                // joinsPrevious is true only when the raw previous character is in the
                // joinsWithNext set, so a space, a digit or a letter from the 14-letter list
                // breaks the connection.
                if(i != 0) 
                {
                    joinsPrevious = joinsWithNext(chars[i - 1]);
                } else
                {
                    joinsPrevious = false;
                }
                // The four tests cover each combination exactly once. Example: three joinsWithNext
                // letters in a row get the initial, medial and final forms, and a lone letter
                // between spaces gets the isolated form.
                if(form < shapeTable.length) 
                {
                	if( joinsPrevious && joinsNext ) 
                    {
                            shaped[i] = shapeTable[form].medialForm;
                    }
                    if(joinsPrevious && !joinsNext) 
                    {
                        shaped[i] = shapeTable[form].finalForm;
                    }
                    if(!joinsPrevious && joinsNext) 
                    {
                        shaped[i] = shapeTable[form].initialForm;
                    }
                    if(!joinsPrevious && !joinsNext) 
                    {
                        shaped[i] = shapeTable[form].isolatedForm;
                    }
                } else
                {
                    shaped[i] = chars[i];
                }
            }

            
            String text = String.valueOf(shaped);
            text = reverseArabicRuns(text);
            text = replaceSubstring(text, String.valueOf('\u200C'), " ");
            // This must run after the forms are chosen, because the pairs exist only as shaped
            // characters.
            text = replaceSubstring(text, initialLamAlef, lamAlefIsolated);
            text = replaceSubstring(text, medialLamAlef, lamAlefFinal);
            StringBuffer line = new StringBuffer();
            StringBuffer run = new StringBuffer();
            // The loop splits the text into runs of Latin letters or digits and runs of everything
            // else, inserting each finished run at the front of line. Non-Latin runs also have
            // their space-separated words reversed, with a space after every word.
            boolean inLatinRun = false;
            char textChars[] = text.toCharArray();
            for(int j = 0; j < textChars.length; j++) 
            {
            	// A Latin run begins at the first character from 'A' to 'z' or a digit; that range
            	// includes the six symbols between 'Z' and 'a'. The pending non-Latin run is
            	// flushed before the new run starts.
            	if( ( ( textChars[j] >= 'A' & textChars[j] <= 'z') || Character.isDigit( textChars[j] ) ) && !inLatinRun ) 
                {
                    inLatinRun = true;
                    String[] words = splitString( run.toString(), " ");
                    scratchBuffer.ensureCapacity(run.length());
                    // It is cleared here because reverseString, called through reverseArabicRuns,
                    // left its last result in this buffer.
                    scratchBuffer.setLength(0);
                    // Example: a pending run "a b" is emitted as "b a ", with a trailing space
                    // after every word.
                    for( int w = words.length; w-- != 0;) 
                    {
                        scratchBuffer.append(words[w]);
                        scratchBuffer.append(" ");
                    }

                    line.insert(0, scratchBuffer);
                    run.setLength(0);
                    run.append(textChars[j]);
                } else
                if(textChars[j] >= '\u0621' && inLatinRun) 
                {
                    inLatinRun = false;
                    line.insert(0, run);
                    run.setLength(0);
                    run.append(textChars[j]);
                } else
                {
                    run.append(textChars[j]);
                }
            }

            // Flushes the last run the same way as the loop does. A final non-Latin run always
            // adds at least one space, even when empty, so fixPunctuation never receives an empty
            // string.
            if(!inLatinRun) 
            {
                String[] words = splitString(run.toString(), " ");
                run = new StringBuffer(run.length());
                int w = words.length;
                while (w-- != 0) 
                {
                    run.append(words[w]);
                    run.append(" ");
                }
                line.insert(0, run);
            } else
            {
                line.insert(0, run);
            }
            String result = line.toString();
            // fixPunctuation runs before the final reverseString, so punctuation it moves to the
            // end of a word ends up at the start of that word in the result.
            result = fixPunctuation(result);
            result = reverseString(result);
            return result;
        } 
        
        /**
         * Replaces every occurrence of s1 in s with s2, restarting the scan after each
         * replacement; s1 must be non-empty because its first character is read. Example: s
         * "xPQy", s1 "PQ" and s2 "R" give "xRy".
         */
        private static String replaceSubstring(String s, String s1, String s2) {
            for(int i = 0; i < s.length(); i++)
                if(s.charAt(i) == s1.charAt(0) && s.substring(i).startsWith(s1)) {
                    s = new StringBuffer().append(s.substring(0, i)).append(s2).append(s.substring(i + s1.length())).toString();
                    i = 0;
                }
            return s;
        }
        
        /**
         * Splits s on the literal separator s1 and keeps empty pieces. "a  b" with " " gives ["a",
         * "", "b"], and an empty s gives one empty string. s1 must be non-empty, because indexOf
         * would otherwise keep returning 0.
         */
        private static String[] splitString(String s, String s1) {
            Vector vector = new Vector();
            int i;
            for(i = s.indexOf(s1); i >= 0; i = s.indexOf(s1)) {
                vector.addElement(s.substring(0, i));
                s = s.substring(i + s1.length());
            }

            vector.addElement(s);
            String as[] = new String[vector.size()];
            vector.copyInto(as);
            return as;
        }        
        
        /**
         * Drops one trailing space; zSource must be non-empty because its last character is read.
         * For each word longer than one character that starts with one of the four punctuation
         * characters, the leading run of them moves to the end: "?!ab" becomes "ab?!". A word made
         * only of punctuation, such as "..", stays as it is, and the words are rejoined with
         * single spaces.
         */
        private static String fixPunctuation( String zSource ) 
        {
            if( zSource.substring(zSource.length() - 1).equals(" ") ) 
            {
                zSource = zSource.substring(0, zSource.length() - 1);
            }
            String[] words = ArabicShaper.splitString(zSource, " ");
            
            scratchBuffer.ensureCapacity( zSource.length() );
            scratchBuffer.setLength( 0 );
            for(int i = 0; i < words.length; i++) 
            {
                if(!words[i].equals("") && words[i].length() > 1 && 
                    (words[i].charAt(0) == punctuation[0] || words[i].charAt(0) == punctuation[1] || words[i].charAt(0) == punctuation[2] || words[i].charAt(0) == punctuation[3])) 
                {
                    int j = 0;
                    for(int k = 0; k < words[i].length(); k++)
                        if(words[i].charAt(k) == punctuation[0] || words[i].charAt(k) == punctuation[1] || words[i].charAt(k) == punctuation[2] || words[i].charAt(k) == punctuation[3])
                            j++;
                        else
                            break;

                    if(words[i].length() > j)
                        scratchBuffer.append(words[i].substring(j));
                    scratchBuffer.append(words[i].substring(0, j));
                } else
                {
                	scratchBuffer.append(words[i]);
                }
                if(i < words.length - 1) 
                {
                	scratchBuffer.append(" ");
                }
            }

            zSource = scratchBuffer.toString();
            return zSource;
        } 
}
