/*
 * A form that works in one of three modes fixed by the constructor argument: sign-up, login, or a
 * read-only billing text. The constructor builds the fields for the chosen mode, and commandAction
 * branches on the same mode to read them back. Sign-up checks its input, then either shows an
 * error alert or copies the values into GameUi statics and calls Protocol.sendRequest(14). Login
 * stores the entered values, calls saveRecord(1) and returns to navigator scene 1. In billing
 * mode, Done only returns to that scene.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * Sign on and signup form
 */
public final class AccountForm extends Form implements CommandListener {
	/**
	 * Done is added in every mode, but Back is added only in sign-up mode, so Back events reach
	 * commandAction only there.
	 */
	private final Command okCommand=new Command("Done",Command.SCREEN,1);
	private final Command backCommand=new Command("Back",Command.BACK,1);
	private TextField nameField,passwordField,mobileField;
	// Form selector
	private int mode;

	/**
	 * ch 0 builds sign-up, 1 builds login, and any other value builds the billing screen. The
	 * empty title given to super is replaced below where a branch matches.
	 */
	public AccountForm(int ch){
		super("");
		mode=ch;
		setCommandListener(this);
		addCommand(okCommand);

		if (mode==0){
			setTitle("Signup");
			nameField=new TextField("Name*",GameUi.playerName,8, TextField.ANY);
			append(nameField);
			passwordField=new TextField("Password*","",8,TextField.ANY);
			append(passwordField);
			// The MSISDN property decides the mobile field: it is marked mandatory for
			// requiredMode, optional for optionalMode, and not created for any other value.
			if (GunsMIDlet.instance.getAppProperty("MSISDN").equals(GunsMIDlet.requiredMode)){
				mobileField=new TextField("Mobile No*",GameUi.mobileNo,15,TextField.PHONENUMBER);
			}
			else if (GunsMIDlet.instance.getAppProperty("MSISDN").equals(GunsMIDlet.optionalMode)){
				mobileField=new TextField("Mobile No",GameUi.mobileNo,15,TextField.PHONENUMBER);
			}

			// The field is appended only when the property is exactly "optional" or "required".
			if (GunsMIDlet.instance.getAppProperty("MSISDN").equals("optional")|| GunsMIDlet.instance.getAppProperty("MSISDN").equals("required")){
				append(mobileField);
			}

			addCommand(backCommand);
		}
		else if (mode==1){
			setTitle("Login");
			nameField=new TextField("Name",GameUi.playerName,8,TextField.ANY);
			append(nameField);
			passwordField=new TextField("Password",GameUi.password,8,TextField.ANY);
			append(passwordField);
		}
		else {
			// Display billing information
			if (GunsMIDlet.instance.getAppProperty("Billing").startsWith("C")){
				setTitle("   Top Up Info");
			}
			else if (GunsMIDlet.instance.getAppProperty("Billing").startsWith("L")){
				setTitle("   Billing Info");
			}
			else if (GunsMIDlet.instance.getAppProperty("Billing").startsWith("S")){
				setTitle("     Sub Info");
			}
			// If Billing starts with none of C, L or S, the title stays empty and only this text
			// is shown.
			append(new StringItem("",GameUi.billingInfo));
		}
	}

	public final void commandAction(Command c,Displayable d){
		if (mode==0){
			if (c.equals(backCommand)){
				GunsMIDlet.navigator.switchScene(1);
				GunsMIDlet.instance.showScreen(GunsMIDlet.navigator);
				return;
			}
			else if (c.equals(okCommand)){
				// The name is uppercased before it is checked and stored, so "bob1" is validated
				// and saved as "BOB1".
				String message=null,str=nameField.getString().toUpperCase();
				String num="";
				// num stays "" unless a mobile field was built, so the required-number check below
				// relies on it.
				if (GunsMIDlet.instance.getAppProperty("MSISDN").equals(GunsMIDlet.optionalMode)
						|| GunsMIDlet.instance.getAppProperty("MSISDN").equals(GunsMIDlet.requiredMode))
				{
					num=mobileField.getString();
				}

				// Only the first failing check is reported. For example, an empty name together
				// with an empty password shows only the name message.
				if (str.equals("")){
					message="Please enter a name.";
				}
				else if (passwordField.getString().equals("")){
					message="Enter a valid password.";
					passwordField.setString("");
				}
				else if (GunsMIDlet.instance.getAppProperty("MSISDN").equals(GunsMIDlet.requiredMode)&& num.equals("")){
					message="Please enter your phone no.";
				}
				else if (!isAlphanumeric(str)){
					message="Only alphabet and numbers are allowed in the name.";
				}
				// The error alert stays until dismissed. No GameUi value changes, so the user can
				// correct the form.
				if (message!=null){
					final Alert notice=new Alert("Error",message,null,null);
					notice.setTimeout(Alert.FOREVER);
					notice.setType(AlertType.ERROR);
					GunsMIDlet.instance.showScreen(notice);
				}
				else {
					// The wait alert closes after 15000 ms, or 15 s. The GameUi fields are
					// assigned before Protocol.sendRequest(14) runs.
					final Alert notice=new Alert("Please Wait","Registration in progress",null,null);
					notice.setTimeout(15000);
					notice.setType(AlertType.INFO);
					GunsMIDlet.instance.showScreen(notice);
					GameUi.playerName=str;
					if (GunsMIDlet.instance.getAppProperty("MSISDN").equals(GunsMIDlet.optionalMode) || GunsMIDlet.instance.getAppProperty("MSISDN").equals(GunsMIDlet.requiredMode))
						GameUi.mobileNo=num;
					GameUi.password=passwordField.getString().toUpperCase();
					Protocol.sendRequest(14);
				}
				return;
			}
		}
		else if (mode==1){
			if (c.equals(okCommand)){
				// Login does no validation. The name and password are uppercased, as in sign-up,
				// before saveRecord(1).
				GameUi.playerName=nameField.getString().toUpperCase();
				GameUi.password=passwordField.getString().toUpperCase();
				GunsMIDlet.instance.saveRecord(1);
				GunsMIDlet.navigator.switchScene(1);
				GunsMIDlet.instance.showScreen(GunsMIDlet.navigator);
				return;
			}
		}
		else if (c.equals(okCommand)) {
			GunsMIDlet.navigator.switchScene(1);
			GunsMIDlet.instance.showScreen(GunsMIDlet.navigator);
			return;
		}
	}

	/**
	 * Check whether the name holds only letters and digits
	 */
	private boolean isAlphanumeric(String s){
		// Input is uppercased, so lowercase letters pass. A character is rejected if it is below
		// '0', or if it is above '9' and outside 'A'-'Z'. For example, ':' (58) and '_' (95) fail,
		// and 'a' becomes 'A' and passes. An empty string returns true.
		s=s.toUpperCase();
		int ch;
		for(int i=0; i < s.length(); i++){
			ch=s.charAt(i);
			if ( ch < '0' || ( ch < 'A' || ch>'Z') && ch > '9')
				return false;
		}
		return true;
	}
}
