package ri.core.riri;

import ri.core.container.ByteBuffer;
import ri.core.util.Csv;

/**
 * Separator byte and char values used to separate regions of string data,
 * with conversions between the riri separators and their visible ascii forms.
 */
public  class RiriSep
{
    /** Empty list of separator bytes. */
    public final static byte[]  SEPARATORS = new byte[] {};

    /** 00/03 RiRi separator for level 0. */
    public final static byte SEP0 = 0x03;
    /** 00/28  RiRi separator for level 1. */
    public final static byte SEP1 = 0x1C;
    /** 00/29  RiRi separator for level 2. */
    public final static byte SEP2 = 0x1D;
    /** 00/30  RiRi separator for level 3. */
    public final static byte SEP3 = 0x1E;
    /** 00/31  RiRi separator for level 4. */
    public final static byte SEP4 = 0x1F;

    /** 00/03 - not really a separator */
    public final static byte  SEP_STREAM = 0x03;

    /** Empty list of separator chars. */
    public final static char[] CSEPARATORS = new char[] {};

    /** 00/03 RiRi separator for level 0. */
    public final static char CSEP0 = 0x03;
    /** 00/28  RiRi separator for level 1. */
    public final static char CSEP1 = 0x1C;
    /** 00/29  RiRi separator for level 2. */
    public final static char CSEP2 = 0x1D;
    /** 00/30  RiRi separator for level 3. */
    public final static char CSEP3 = 0x1E;
    /** 00/31  RiRi separator for level 4. */
    public final static char CSEP4 = 0x1F;

    /** 00/03 - not really a separator */
    public final static char  CSEP_STREAM = 0x03;


    /** Or marker, 0x1e, the same value as CSEP3. */
    public final static char GURU_OR   = '\u001e';
    private RiriSep() {;}

    public static String convertAsciiToRiri(String asciiString)
    {
        int cnt = asciiString == null ? 0:asciiString.length();
        char ch;
        boolean nothingToDo = true;
        for (int i=0; i<cnt && nothingToDo; i++)
        {
            ch = asciiString.charAt(i);
            switch (ch)
            {
            // separators
            case '+':
            case '^':
            case '`':
            case '~':
                nothingToDo = false;
                break;

            default:
                break;
            }
        }
        if (nothingToDo) return asciiString;

        int holdOffData = 0;
        StringBuffer sb  = new StringBuffer(cnt);
        for (int i=0; i<cnt; i++)
        {
            ch = asciiString.charAt(i);
            // copy the chars following a marker unchanged
            if (holdOffData > 0)
            {
                sb.append(ch);
                holdOffData--;
                continue;
            }
            switch (ch)
            {
            case '\u0001':
                holdOffData = 4;
                sb.append(ch);
                break;
            case '\u0002':
                holdOffData = 6;
                sb.append(ch);
                break;




            case '^':
                sb.append(CSEP1);
                break;
            case '+':
                sb.append(CSEP2);
                break;
            case '~':
                sb.append(CSEP3);
                break;
            case '`':
                sb.append(CSEP4);
                break;

            default:
                sb.append(ch);
            }
        }
        return sb.toString();
    }

    public static String getVisualAsciiFromRiri(String ririString)
    {
        int cnt = ririString == null ? 0 : ririString.length();
        char ch;
        StringBuffer sb  = new StringBuffer(cnt);
        boolean firstGs = false;
        for (int i=0; i<cnt; i++)
        {
            ch = ririString.charAt(i);
            switch (ch)
            {
            case CSEP1:
                sb.append("\n^");
                firstGs = true;
                break;
            case CSEP2:
                if (firstGs)
                {
                    firstGs = false;
                    sb.append("+");
                    break;
                }
                sb.append("\n    +");
                break;
            case CSEP3:
                sb.append("~");
                break;
            case CSEP4:
                sb.append("`");
                break;
            default:
                sb.append(ch);
            }
        }
        return sb.toString();
    }

    public static String getRiriFromVisualAscii(String ascii)
    {
        String snew = ascii;
        String s    = null;
        while (true)
        {
            s    = snew;
            snew = s.replaceAll("\n ", "\n");
            if (snew.equals(s)) break;
        }
        // then drop the newlines
        s = s.replaceAll("\n", "");
        return RiriSep.convertAsciiToRiri(s);
    }


    public static String toString(String ririString)
    {
        return convertRiriToAscii(ririString);
    }

    public static String convertRiriToAscii(String ririString)
    {
        int cnt = ririString == null ? 0:ririString.length();
        // check if there's anything to do
        char ch;
        boolean nothingToDo = true;
        for (int i=0; i<cnt && nothingToDo; i++)
        {
            ch = ririString.charAt(i);
            switch (ch)
            {
            default:
                break;
            case CSEP1:
            case CSEP2:
            case CSEP3:
            case CSEP4:
                nothingToDo = false;
                break;
            }
        }
        if (nothingToDo) return ririString;

        // yeah, convert
        StringBuffer sb  = new StringBuffer(cnt);
        for (int i=0; i<cnt; i++)
        {
            ch = ririString.charAt(i);
            switch (ch)
            {
            default:
                sb.append(ch);
                break;
            case CSEP1:
                sb.append('^');
                break;
            case CSEP2:
                sb.append('+');
                break;
            case CSEP3:
                sb.append('~');
                break;
            case CSEP4:
                sb.append('`');
                break;
            }
        }
        return sb.toString();
    }

    /**
     * For the level in the stack, return the Guru separator character
     * @param level int for the level of the Guru characters
     * @return String for the separator associated with the level
     */
    public final static String  getAsciiSepForLevel(int level)
    {
        switch (level)
        {
        default:
            return "*";

        case 0:
            return "#";
        case 1:
            return "^";
        case 2:
            return "+";
        case 3:
            return "~";
        case 4:
            return "`";
        }
    }

    /**
     * For the Guru separator get the level of the separator in hierarchy stack
     * @param sepChar byte separator character
     * @return int value for the level associated with the separator
     */
    public final static int  getLevelForSep(byte sepChar)
    {
        switch (sepChar)
        {
        default:
            return -1;

        case SEP1:
            return 1;
        case SEP2:
            return 2;
        case SEP3:
            return 3;
        case SEP4:
            return 4;
        case SEP0:
            return 0;
        }
    }

    /**
     * For the level, get the SEP byte value
     * @param level int to get the SEP value
     * @return byte associated with the level. Or -1 if there's a problem
     */
    public final static byte  getSepForLevel(int level)
    {
        switch (level)
        {
        default:
            return -1;
        case 0:
            return SEP0;
        case 1:
            return SEP1;
        case 2:
            return SEP2;
        case 3:
            return SEP3;
        case 4:
            return SEP4;
        }
    }

    /**
     * Split a String into segments of Strings, using the indicated level from the stack
     * of separators.
     * @param level int indicates the level from the stack of separators
     * @param ririString String that is to be split into sections.
     * @return String[] of the split of sections based on level of separator
     */
    public final static String[] separateAtLevel(int level, String ririString)
    {
        return Csv.toArrayIgnoreQuotes(ririString, (char)getSepForLevel(level), -1);
    }

    /**
     * Split a String into segments of Strings, using the indicated level from the stack
     * of separators. A separator at startNdx is skipped.
     * @param level int indicates the level from the stack of separators
     * @param ririString String that is to be split into sections.
     * @param startNdx int index to start at
     * @return String[] of the split of sections based on level of separator
     */
    public final static String[] separateAtLevel(int level, String ririString, int startNdx)
    {
        char sep = (char)getSepForLevel(level);
        if (ririString != null &&
            ririString.length()>startNdx)
        {
            if (ririString.charAt(startNdx)==sep) startNdx++;
        }

        return Csv.toArrayIgnoreQuotes(ririString, sep, startNdx);
    }

    /**
     * Split a byte array into segments of Strings, using the indicated level from the stack
     * of separators.
     * @param level int indicates the level from the stack of separators
     * @param bytes byte[] that is to be split into sections.
     * @return String[] of the split of sections based on level of separator
     */
    public final static String[] separateAtLevel(int level, byte[] bytes)
    {
        return separateAtLevel(level, bytes, 0);
    }

    /**
     * Split a byte array into segments of Strings, using the indicated level from the stack
     * of separators. A separator at offset is skipped.
     * @param level int indicates the level from the stack of separators
     * @param bytes byte[] that is to be split into sections.
     * @param offset int index to start at
     * @return String[] of the split of sections based on level of separator, or null if bytes is empty
     */
    public final static String[] separateAtLevel(int level, byte[] bytes, int offset)
    {
        int blen = (bytes==null)?0:bytes.length;
        if (blen==0) return null;
        byte sep  = getSepForLevel(level);

        if (blen>offset)
        {
            if (bytes[offset]==sep) offset++;
        }

        int whichArray = 0;

        // count the separators to size the output array
        int fieldCnt = 0;
        for (int i=offset; i<blen; i++ )
        {
            if (bytes[i]==sep) fieldCnt++;
        }
        // one more field than separators
        fieldCnt++;


        String[] outArray = new String[fieldCnt];

        int i = offset;
        byte b;
        // one pass a field, so a separator at the end, or no bytes past offset, gives an empty field
        while (whichArray < fieldCnt)
        {
            ByteBuffer bb = new ByteBuffer();
            boolean loopDone = (i >= blen);
            while (!loopDone)
            {
                b = bytes[i];
                // a separator ends the field
                if ( b==sep )
                    loopDone=true;
                // write the character in the string you're building
                if (!loopDone)
                    bb.append(b);
                // get the next character or stop if we're at the end
                i++;
                if (i>=blen)
                    loopDone = true;
            }
            // save
            outArray[whichArray++] = bb.toString();
        }

        return outArray;
    }

}
