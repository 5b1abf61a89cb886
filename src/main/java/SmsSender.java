import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender implements Runnable {

	private String address = null;
	private String message = null;
	private BaseScreen callback = null;
	private boolean useUpperCase = false;

	public SmsSender(BaseScreen callback, String number, String message, boolean useUpperCase) {
		this.callback = callback;
		this.useUpperCase = useUpperCase;

		StringBuffer digits = new StringBuffer();
		if (number != null) {
			for (int i = 0; i < number.length(); i++) {
				if (Character.isDigit(number.charAt(i)) || (number.charAt(i) == '+' && digits.length() == 0)) {
					digits.append(number.charAt(i));
				}
			}
		}
		this.address = new StringBuffer().append("sms://").append(digits.toString()).toString();
		this.message = message;
	}

	public final void start() {
		new Thread(this).start();
	}

	public final void run() {
		MessageConnection smsConn = null;

		try {
			smsConn = (MessageConnection)Connector.open(address);
			TextMessage txtMessage = (TextMessage)smsConn.newMessage("text");
			txtMessage.setPayloadText(message);
			smsConn.send(txtMessage);

			// Success shows string 82 or 123, depending on useUpperCase; any Throwable while
			// opening or sending shows string 83 instead.
			callback.showAlert("SMS", Resources.getString(useUpperCase ? 82 : 123), "SMS", 2500);
		} catch (Throwable t) {
			callback.showAlert("SMS", Resources.getString(83), "SMS", 2500);
		} finally {
			// The connection is closed in all cases once it was opened, and an error from close is
			// ignored.
			if (smsConn != null) {
				try {
					smsConn.close();
				} catch (Exception e) {
				}
			}
		}
	}
}
