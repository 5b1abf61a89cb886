/*
 * Text input box that, under the phone-number constraint, strips disallowed chars from its text
 * and keeps the last filtered result in a static field shared by every instance.
 */
import javax.microedition.lcdui.TextField;

public final class PhoneField extends InputBox {

    public FieldListener listener;
    /**
     * Written only by getString, and only for non-empty text under the phone-number constraint.
     */
    private static String number = "";

    /** The last text read from a phone-number box, "" if none. */
    public static String currentNumber() {
        return number;
    }

    public PhoneField( String title, String initialText,  int maxSize, int pageSize, int constraints, FieldListener listener ) {
        super( title, initialText, maxSize, pageSize, constraints);
        this.listener = listener;
    }

    /**
     * With constraint PHONENUMBER, keeps only digits, parentheses, '-', '+' and spaces. For example
     * "(555) 12a-3" becomes "(555) 12-3".
     */
    public final String getString() {
        String text = super.getString();
        if ((text == null) || (text.length() == 0) || (getConstraints() != TextField.PHONENUMBER)) return text;
        StringBuffer str = new StringBuffer(text);
        char c;
        boolean valid;
        for( int i = 0; i < str.length(); ) {
            c = str.charAt(i);
            valid = Character.isDigit(c);
            valid |= (c=='(');
            valid |= (c==')');
            valid |= (c=='-');
            valid |= (c=='+');
            valid |= (c==' ');
            if (valid) { i ++; continue; }
            // i does not advance here, so the char that moves into position i is checked next.
            str.deleteCharAt(i);
        }
        return number = new String(str);
    }

}
