/*
 * Login screen that prefills the username and password saved in "myPrefs", checks that both fields
 * are filled, saves them and asks the server through JsonHelpClass.CheckPermissions for two
 * permissions. On an "ok" answer the returned permissions map goes into a PermissionsList and is
 * handed back to the calling activity with RESULT_OK before this activity finishes. On a refusal
 * the saved password is removed and an error toast is shown. Back asks for confirmation and then
 * closes every activity in the task.
 */
package dravavia.se.dravavia.Activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Map;

import org.json.simple.JSONObject;

import dravavia.se.dravavia.Activity.Items.PermissionEnum;
import dravavia.se.dravavia.R;

public class LoginActivity extends Activity {

    private SharedPreferences.Editor mEditor;
    private SharedPreferences mPref;
    private EditText mEditTextName;
    private EditText mEditTextPassword;
    private Button mLoginButton;
    private PermissionsList mPermissionsList;
    /**
     * Set by checkTextfieldsFilled to the message that names the empty field or fields.
     */
    private String mErrorMsg;
    private Activity loginActivity;


    @Override
    public void onBackPressed() {

        // Yes calls finishAffinity, which closes this activity and all those below it in the task;
        // No only dismisses the dialog.
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(R.string.exit_confirmation)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        finishAffinity();

                    }

                })
                .setNegativeButton(R.string.no, null)
                .show();
    }


    @Override
    protected void onCreate (Bundle savedInstanceState){

        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        loginActivity = this;

        mEditTextName = (EditText) findViewById(R.id.editText);
        mEditTextPassword = (EditText) findViewById(R.id.editText2);
        // Fields start with any saved values, so a stored username and password let the user log
        // in with a single tap.
        setUsernameAndPasswordFromPref();
        mLoginButton = (Button) findViewById(R.id.login_button);

        // setStatusBarColor exists from API 21 and needs FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS, so
        // older devices keep the default bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.grey3));
        }



        mEditTextPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                boolean handled = false;

                // Done on the password field hides the keyboard and runs the same click as the
                // login button; returning true marks the action as consumed.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    hideKeyboard(mEditTextPassword);
                    mLoginButton.callOnClick();
                    handled = true;

                }
                return handled;
            }
        });

        mLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // With a field empty, the toast shows mErrorMsg, which this same check has just
                // set.
                if (!checkTextfieldsFilled()) {
                    Toast.makeText(getApplicationContext(), mErrorMsg, Toast.LENGTH_LONG).show();

                } else {

                    if (checkTextfieldsFilled()) {
                        doLogin();

                    }

                }

            }
        });


    }

    public Boolean doLogin (){


        // Credentials are saved before the request whatever its result; a refused login later
        // removes only the password.
        saveUserCredentials(mEditTextName.getText().toString(), mEditTextPassword.getText().toString());

        final ArrayList<String> list = new ArrayList<String>();
        list.add(PermissionEnum.CheckPermissions.toString());
        list.add(PermissionEnum.ShowRSSIBatteryInOverview.toString());

        // A one-element array lets the callback write the result; the method returns the value
        // held when the request call comes back, so it stays false unless done ran before then.
        final Boolean [] returnValue = {false};


        JsonHelpClass jsonHelper = new JsonHelpClass(LoginActivity.this);
        jsonHelper.CheckPermissions(list, new JsonHelpClass.LoadJsonCallback() {
            @Override
            public void done(JSONObject result) {

                // A null result leaves the screen as it is, with no message.
                if (result != null) {
                    Boolean status = (Boolean) result.get("ok");
                    returnValue[0] = status;
                    if (status) {

                        runOnUiThread(new Runnable() {
                            public void run() {
                                // data.permissions is read as a Map and turned into the list
                                // passed back in the "permissionsList" extra.
                                JSONObject dataObject = (JSONObject) result.get("data");

                                mPermissionsList = new PermissionsList();
                                mPermissionsList.addData((Map) dataObject.get("permissions"));


                                Intent intent = new Intent();
                                intent.putExtra("permissionsList", mPermissionsList.getPermissionsList());
                                setResult(RESULT_OK, intent);
                                finish();
                            }
                        });

                    }else {

                        runOnUiThread(new Runnable() {
                            public void run() {
                                // The username stays stored, so the next start prefills only the
                                // name.
                                removePassword();
                                Toast.makeText(getApplicationContext(), getString(R.string.wrong_username_password), Toast.LENGTH_SHORT).show();
                            }
                        });


                    }

                }

            }
        });




        return returnValue[0];

    }




    private void resetTextFields () {

        mEditTextName.setText(null);
        mEditTextPassword.setText(null);
        mEditTextName.requestFocus();
    }


    private boolean checkTextfieldsFilled() {


        boolean isFieldsFilled = false;

        // Both fields empty gives forgot_user_pass, only the name empty gives forgot_user, only
        // the password empty gives forgot_pass; for example "bob" with an empty password gives
        // forgot_pass and returns false.
        if (mEditTextName.getText().length() == 0 && mEditTextPassword.getText().length() == 0) {

            mErrorMsg = getResources().getString(R.string.forgot_user_pass);
        }
        else if (mEditTextName.getText().length() == 0) {

            mErrorMsg = getResources().getString(R.string.forgot_user);
        }
        else if (mEditTextPassword.getText().length() == 0){

            mErrorMsg = getResources().getString(R.string.forgot_pass);
        }else {
            isFieldsFilled = true;
        }

        return isFieldsFilled;
    }

    private void hideKeyboard (EditText editText){
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);

    }


    private void saveUserCredentials(String username, String pass){
        mPref = getSharedPreferences("myPrefs",MODE_PRIVATE);
        mEditor = mPref.edit();
        mEditor.putString("username", username);
        mEditor.putString("password", pass);
        // commit writes synchronously, so the values are stored before doLogin sends its request.
        mEditor.commit();

    }

    private void removePassword(){
        mPref = getSharedPreferences("myPrefs",MODE_PRIVATE);
        mEditor = mPref.edit();
        mEditor.remove("password");
        mEditor.commit();

    }

    private void setUsernameAndPasswordFromPref(){
        mPref = getSharedPreferences("myPrefs",MODE_PRIVATE);
        String userName = mPref.getString("username", null);
        String pass = mPref.getString("password", null);

        // getString returns the null default for a key never saved, and such a field keeps its
        // layout text.
        if (userName != null){
            mEditTextName.setText(userName);
        }

        if (pass != null){
            mEditTextPassword.setText(pass);
        }


    }




}
