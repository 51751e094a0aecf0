/*
 * Builds a full-screen mail-writing panel as a vertical stack: a white button bar with cancel,
 * title and done, then a recipient line, a hint line and a body editor that fills the remaining
 * height. The content strings are stored by setContent, copied into the views only by
 * resizeLayout, and shown by show, which also asks for the soft keyboard. Done passes the body
 * through the delegate's vulgarity check and either warns with a dialog or closes and sets
 * submitted. Cancel and close go through hide, which clears the stored strings and the opened flag
 * that isOpened reports.
 */
package jp.zalvilio.padKO;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.reflect.Field;

public class MailWriteView {
	
	public AppDelegate appDelegate;    
	/**
	 * Set only by a submit that passes the check; cleared by reset and the constructor, never by
	 * hide, so it survives the panel closing.
	 */
	boolean submitted;
	boolean opened;
	LinearLayout rootLayout;
	RelativeLayout buttonBar;
	Button cancelButton;
	TextView titleView;
	Button doneButton;
	
	TextView recipientView;
	String recipientText;
	TextView hintView;
	String recipientHint;
	EditText editText;
	
	String alertTitle;
	String alertMessage;
	
	/**
	 * Marks the panel opened and clears submitted and every stored string.
	 */
	void reset()
	{
		opened = true;
		submitted = false;
		recipientText = null;
		recipientHint = null;		
		alertTitle = null;
		alertMessage = null;		
	}
	/**
	 * reset sets opened to true, but hide runs after it and sets opened back to false, so the
	 * panel ends closed, not submitted, and with no content.
	 */
	void close()
	{
		reset();
	    hide();
	    System.gc();
	}
	
	public MailWriteView(AppDelegate delegate) {
		appDelegate = delegate;
		opened = false;
		submitted = false;
		recipientText = null;
		recipientHint = null;		
		alertTitle = null;
		alertMessage = null;
		
		rootLayout = new LinearLayout(appDelegate);
		rootLayout.setBackgroundColor(Color.BLACK);
		rootLayout.setOrientation(LinearLayout.VERTICAL);
		
		buttonBar=new RelativeLayout(appDelegate);		
		buttonBar.setBackgroundColor(Color.WHITE);
		
		cancelButton = new Button(appDelegate);
		cancelButton.setTextSize(14);
		cancelButton.setText("취소");
		cancelButton.setId(R.id.ids_button2);				
		cancelButton.setBackgroundColor(Color.WHITE);	
		cancelButton.setTextColor(Color.rgb(0, 122, 255));
		cancelButton.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				cancel(this);
			}
		});
		RelativeLayout.LayoutParams paramsCancelButton = new RelativeLayout.LayoutParams(
		        RelativeLayout.LayoutParams.WRAP_CONTENT,
		        RelativeLayout.LayoutParams.WRAP_CONTENT);
		buttonBar.addView(cancelButton, paramsCancelButton);
		
		titleView=new TextView(appDelegate);
		titleView.setTextSize(14);
		titleView.setText("메일 작성");
		titleView.setId(R.id.ids_title);
		titleView.setBackgroundColor(Color.WHITE);
		RelativeLayout.LayoutParams paramsTitle = new RelativeLayout.LayoutParams(
		        RelativeLayout.LayoutParams.WRAP_CONTENT,
		        RelativeLayout.LayoutParams.WRAP_CONTENT);		
		paramsTitle.addRule(RelativeLayout.CENTER_IN_PARENT);		
		titleView.setTextColor(Color.BLACK);
		buttonBar.addView(titleView, paramsTitle);
		
		doneButton = new Button(appDelegate);
		doneButton.setTextSize(14);
		doneButton.setText("　완료　");
		doneButton.setId(R.id.ids_button1);		
		doneButton.setBackgroundColor(Color.WHITE);
		RelativeLayout.LayoutParams paramsDoneButton = new RelativeLayout.LayoutParams(
		        RelativeLayout.LayoutParams.WRAP_CONTENT,
		        RelativeLayout.LayoutParams.WRAP_CONTENT);
		paramsDoneButton.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);		      
		doneButton.setTextColor(Color.rgb(0, 122, 255));
		doneButton.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				submit(this);
			}
		});
		
		buttonBar.addView(doneButton, paramsDoneButton);
		
		rootLayout.addView(buttonBar,new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT));

		// Starts hidden; show and hide are the only other places that change the root's
		// visibility.
		rootLayout.setVisibility(View.INVISIBLE);			
		
		recipientView = new TextView(appDelegate);
		recipientView.setTextSize(14);
		recipientView.setText("");
		recipientView.setHint("");
		recipientView.setBackgroundColor(Color.WHITE);
		recipientView.setTextColor(Color.BLACK);
		
		// Rows stack in add order: button bar, recipient, hint, then editor.
		rootLayout.addView(recipientView,new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT,
			LinearLayout.LayoutParams.WRAP_CONTENT));

		hintView = new TextView(appDelegate);
		hintView.setTextSize(14);
		hintView.setText("");
		hintView.setBackgroundColor(Color.WHITE);
		hintView.setTextColor(Color.BLACK);		
		hintView.setHintTextColor(Color.parseColor("#88000000"));		
		
		rootLayout.addView(hintView,new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		
		editText = new EditText(appDelegate);
		editText.setTextSize(14);
		editText.setText("");
		editText.setBackgroundColor(Color.WHITE);
		// 修改光标
		Field f;
		// Sets the editor's private cursor drawable by reflection; if the field cannot be found or
		// set, the trace is printed and the default cursor stays.
		try {
			f = TextView.class.getDeclaredField("mCursorDrawableRes");
			f.setAccessible(true);
			f.set(editText, R.drawable.cursor);
		} catch (Exception e1) {
			e1.printStackTrace();
		}		
		
		editText.setTextColor(Color.BLACK);
		InputFilter[] filters=new InputFilter[1]; 
		// Caps the body at 512 characters as typed or pasted.
		InputFilter.LengthFilter lengthFilter=new InputFilter.LengthFilter(512); 
		filters[0] = lengthFilter;
		editText.setFilters(filters);		
		
		// MATCH_PARENT height makes the editor take all space left under the rows above it.
		rootLayout.addView(editText,new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));	
	}
	void resizeLayout(float originX, float originY, float width, float height)
	{	
		// Title and button text scale with height from 14 at 960: a height of 1920 gives 28,
		// clamped to 20, while 480 gives 7.
		float fontSize=height/960.0f*14;
		if(fontSize>20) fontSize=20;
		
		int statusBarHeight=0;
		appDelegate.updateStatusBarHeight();
		statusBarHeight=appDelegate.getStatusBarHeight();
		// The status bar height becomes top padding on the title and top margin on both buttons,
		// so the bar's text sits below the system status bar.
		titleView.setPadding(0,statusBarHeight,0,0);
		
		RelativeLayout.LayoutParams paramsCancelButton = new RelativeLayout.LayoutParams(
		        RelativeLayout.LayoutParams.WRAP_CONTENT,
		        RelativeLayout.LayoutParams.WRAP_CONTENT);	
		paramsCancelButton.topMargin=statusBarHeight;
		cancelButton.setLayoutParams(paramsCancelButton);
		
		// Fresh params replace those from the constructor, so the right-alignment rule has to be
		// added again or done would move to the left edge.
		RelativeLayout.LayoutParams paramsDoneButton = new RelativeLayout.LayoutParams(
		        RelativeLayout.LayoutParams.WRAP_CONTENT,
		        RelativeLayout.LayoutParams.WRAP_CONTENT);
		paramsDoneButton.topMargin=statusBarHeight;
		paramsDoneButton.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);		
		doneButton.setLayoutParams(paramsDoneButton);		
		
		titleView.setTextSize(fontSize);
		doneButton.setTextSize(fontSize);
		doneButton.setGravity(Gravity.CENTER_VERTICAL);
		
		cancelButton.setTextSize(fontSize);
		
		recipientView.setTextSize(14);
		// The strings from setContent reach the screen only here, so a setContent without a later
		// resizeLayout leaves the old recipient and hint showing.
		recipientView.setText(recipientText);
		LinearLayout.LayoutParams recipientParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
		// The one-pixel top margins let the black root background show as thin lines between the
		// white rows.
		recipientParams.setMargins(0, 1, 0, 0);
		recipientView.setLayoutParams(recipientParams);				

		hintView.setTextSize(14);
		hintView.setHint(recipientHint);
		LinearLayout.LayoutParams hintParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
		hintParams.setMargins(0, 1, 0, 0);		
		hintView.setLayoutParams(hintParams);		
		
		editText.setTextSize(14);
		editText.setHint("");
		LinearLayout.LayoutParams editParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.MATCH_PARENT);
		editParams.setMargins(0, 1, 0, 0);		
		editText.setLayoutParams(editParams);
		editText.setGravity(Gravity.TOP | Gravity.LEFT);
	}

	void setContent(String to,String title,String hint,String message)
	{			
		// A new mail starts with an empty body; a resize keeps what has been typed.
		editText.setText("");
		// Each string is encoded to UTF-8 and decoded back; a null argument throws inside the try,
		// and the fields after it keep their earlier values.
		try {
			recipientText=new String(to.getBytes("UTF8"),"UTF8");
			recipientHint=new String(hint.getBytes("UTF8"),"UTF8");
			alertTitle=new String(title.getBytes("UTF8"),"UTF8");
			alertMessage=new String(message.getBytes("UTF8"),"UTF8");
		} catch (Exception e) {
			e.printStackTrace();
		}				
	}
	
	/**
	 * The keyboard request goes to the editor, but focus is not requested here.
	 */
	void show()
	{
		rootLayout.setVisibility(View.VISIBLE);		
		InputMethodManager imm = (InputMethodManager)appDelegate.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(editText, 0);
	}
	void hide()
	{	
		// The keyboard is dismissed before the root is set to GONE, while the editor still has a
		// window token.
		InputMethodManager imm = (InputMethodManager)appDelegate.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		rootLayout.setVisibility(View.GONE);
		
		// The main window display mode is set up again only when the delegate reports no
		// navigation bar; the screen mode is resumed in both cases.
		if(!appDelegate.getNavibar())
			appDelegate.setupMainWindowDisplayMode();		
		
		appDelegate.resumeScreenMode();
		
		recipientText=null;
		recipientHint=null;
		alertTitle=null;
		alertMessage=null;
		opened = false;
	}
	/**
	 * Only the editor's own visibility is checked, and nothing here changes it, so the typed text
	 * can still be read after hide has closed the panel.
	 */
	String getInputText()
	{
		if(editText.getVisibility()==View.VISIBLE)
		{
			try {
				return editText.getText().toString();
			} catch (Exception e) {
				e.printStackTrace();
			}			
		}		
		return null;
	}
	void submit(OnClickListener listener)
	{	
		// When the vulgarity check returns a replacement, show it and warn instead of closing
		String input = appDelegate.izUtf8GetUcs2Code(editText.getText().toString());
		String replacedText = appDelegate.padVulgarityCheck(input);
		if(replacedText != null){
			// The replaced text goes back into the editor and the panel stays open with submitted
			// still false, so the user can edit and press done again.
			editText.setText(replacedText);
			AlertDialog.Builder alertDialogBuilder=new AlertDialog.Builder(appDelegate);
			
			// These come from setContent; if it never ran or hide has cleared them, the dialog has
			// no title or message.
			alertDialogBuilder.setTitle(alertTitle);
			alertDialogBuilder.setMessage(alertMessage);
			alertDialogBuilder.setPositiveButton("OK",new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			alertDialogBuilder.create();
			alertDialogBuilder.show();
		} else {
			// hide leaves submitted untouched, so setting it afterwards still holds once the panel
			// is closed.
			hide();
			submitted=true;
		}
	}
	/**
	 * Cancel only hides: the body text stays in the editor and submitted keeps its value.
	 */
	void cancel(OnClickListener listener)
	{
		hide();
	}
	boolean isSubmitted()
	{
		return submitted;
	}
	boolean isOpened()
	{
		return opened;
	}
}
