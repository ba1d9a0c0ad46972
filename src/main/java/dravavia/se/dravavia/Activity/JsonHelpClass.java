/*
 * Sends JSON POST requests to handler endpoints under a server URL read from resources and hands
 * each parsed reply to a caller's callback. Each request method starts a new thread that writes
 * the shared url, command and loadingMessage fields, then runs the inner AsyncTask and blocks on
 * its result with get(). The task reads those fields and the stored credentials when it runs. It
 * builds a body from the command, an authentication object and up to three named strings or one
 * named list, then parses the reply. The inputIsList flag, set by the list-based methods, is reset
 * to false in onPostExecute.
 */
package dravavia.se.dravavia.Activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import dravavia.se.dravavia.R;

class JsonHelpClass extends Activity {
    /**
     * Supplies resources, shared preferences, progress dialogs and toasts; the worker threads and
     * the task all go through it.
     */
    private Activity mContext = null;
    /**
     * url, command and loadingMessage are written by a request method's thread and read by the
     * task while it runs, not when it is constructed, so the task sends the values last written
     * here; username and password are filled only by readFromSharedPref.
     */
    private String url, command, loadingMessage, username, password, serverUrl;
    /**
     * When true, onPreExecute shows no dialog and doInBackground adds the task's list under its
     * key; the list methods set it and onPostExecute clears it.
     */
    private boolean inputIsList = false;

    public JsonHelpClass(Activity context) {
        mContext = context;
        // Read once; every endpoint below is this base plus a handler path such as "/Unit.ashx".
        serverUrl = mContext.getResources().getString(R.string.server_url);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * Posts an empty command to the KeepAlive handler with reset=0 in the query string; the empty
     * loadingMessage means no dialog is shown, and the result is dropped once get() returns.
     */
    public void keepAlive() {
        Thread action = new Thread() {
            public void run() {
                //Parameters
                url = serverUrl + "/KeepAlive.ashx?reset=0";
                command = "";
                loadingMessage = "";

                //Get JsonObject from async helper
                try {
                    // get() blocks this worker thread, not the UI thread, until doInBackground
                    // finishes; any exception from it, including interruption, is printed and
                    // otherwise ignored.
                    new JsonSendReceiveClass().execute().get();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        };
        action.start();
    }

    public void getDistrics(final LoadJsonCallback callback) {
        Thread action = new Thread() {
            public void run() {
//Parameters
                url = serverUrl + "/District.ashx";
                command = "GetDistricts";
                loadingMessage = mContext.getResources().getString(R.string.loading_districts);


//Get JsonObject from async helper
                try {
                    JSONObject returnObject;
                    returnObject = new JsonSendReceiveClass().execute().get();
                    // The five-second pause comes after the response is already in hand, so the
                    // callback fires about five seconds after the request completes.
                    sleep(5000);
                    // done runs on this worker thread, not the UI thread, so a callback that
                    // touches views must post to the UI thread itself.
                    callback.done(returnObject);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        };
        action.start();
    }

    /**
     * Uses the two-pair constructor, so the body carries unitId and settingValues; settingValues
     * is sent as one JSON string, not as nested JSON.
     */
    public void updateUnitSettingProfile(final String deviceId, final String settingValues, final LoadJsonCallback callback) {
        Thread action = new Thread() {
            public void run() {
                //Parameters
                url = serverUrl + "/UnitSettings.ashx";
                command = "UpdateUnitSettingsForUnit";
                loadingMessage = mContext.getResources().getString(R.string.sending_settings);

//Get JsonObject from async helper
                try {
                    JSONObject returnObject;
                    returnObject = new JsonSendReceiveClass("unitId", deviceId, "settingValues", settingValues).execute().get();
                    callback.done(returnObject);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        };
        action.start();
    }

    /**
     * Same flow as getDistrics: fetch, wait five seconds, then call back.
     */
    public void getCostumers(final LoadJsonCallback callback) {
        Thread action = new Thread() {
            public void run() {
                //Parameters
                url = serverUrl + "/Customer.ashx";
                command = "GetCustomers";
                loadingMessage = mContext.getResources().getString(R.string.loading);


//Get JsonObject from async helper
                try {
                    JSONObject returnObject;
                    returnObject = new JsonSendReceiveClass().execute().get();
                    sleep(5000);
                    callback.done(returnObject);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        };
        action.start();
    }

    /**
     * The id is sent as a single string under customerIds.
     */
    public void getUnits(final String id, final LoadJsonCallback callback) {
        Thread action = new Thread() {
            public void run() {
                //Parameters
                url = serverUrl + "/Unit.ashx";
                command = "GetUnits";
                loadingMessage = mContext.getResources().getString(R.string.loading);


                //Get JsonObject from async helper
                try {
                    JSONObject returnObject;
                    returnObject = new JsonSendReceiveClass("customerIds", id).execute().get();
                    callback.done(returnObject);
                } catch (Exception e) {
                    e.printStackTrace();
                }


            }
        };
        action.start();

    }

    /**
     * The district id is sent under districtId, followed by the same five-second pause before the
     * callback.
     */
    public void getUnitsForDistrict(final String id, final LoadJsonCallback callback) {
        Thread action = new Thread() {
            public void run() {
                //Parameters
                url = serverUrl + "/Unit.ashx";
                command = "GetUnitsForDistrict";
                loadingMessage = mContext.getResources().getString(R.string.loading_units);

//Get JsonObject from async helper
                try {
                    JSONObject returnObject;
                    returnObject = new JsonSendReceiveClass("districtId", id).execute().get();
                    sleep(5000);
                    callback.done(returnObject);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        };
        action.start();
    }

    public void getUnit(final long id, final LoadJsonCallback callback) {
        Thread action = new Thread() {
            public void run() {
                //Parameters
                url = serverUrl + "/Unit.ashx";
                command = "GetUnit";
                loadingMessage = mContext.getResources().getString(R.string.loading);


                //Get JsonObject from async helper
                try {
                    JSONObject returnObject;
                    // Example: for id 42 the task posts
                    // {"command":"GetUnit","authentication":{...},"unitId":"42"} to the base URL
                    // plus "/Unit.ashx"; the long is turned into text first.
                    returnObject = new JsonSendReceiveClass("unitId", String.valueOf(id)).execute().get();
                    callback.done(returnObject);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        };
        action.start();
    }

    public void getUnitsBySerialNumbers(final ArrayList serial, final LoadJsonCallback callback) {
        Thread action = new Thread() {
            public void run() {

                //Parameters
                inputIsList = true;
                url = serverUrl + "/Unit.ashx";
                command = "GetUnitsBySerialNumbers";
                loadingMessage = mContext.getResources().getString(R.string.loading);

                //Get JsonObject from async helper
                try {
                    JSONObject returnObject;
                    returnObject = new JsonSendReceiveClass("serialNumbers", serial).execute().get();
                    callback.done(returnObject);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        };
        action.start();
    }

    public void checkUnitStatus(final ArrayList list, final LoadJsonCallback callback) {
        Thread action = new Thread() {
            public void run() {
                //Parameters
                inputIsList = true;
                url = serverUrl + "/Unit.ashx";
                command = "CheckUnitStatus";
                loadingMessage = mContext.getResources().getString(R.string.loading);


                //Get JsonObject from async helper
                try {
                    JSONObject returnObject;
                    returnObject = new JsonSendReceiveClass("serialNumbers", list).execute().get();
                    callback.done(returnObject);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        };
        action.start();
    }

    public void getUnitStatusList(final String language, final LoadJsonCallback callback) {
        Thread action = new Thread() {
            public void run() {
                //Parameters
                url = serverUrl + "/Unit.ashx";
                command = "GetUnitStatusList";
                loadingMessage = mContext.getResources().getString(R.string.loading);

//Get JsonObject from async helper
                try {
                    JSONObject returnObject;
                    // The language string goes under the language key.
                    returnObject = new JsonSendReceiveClass("language", language).execute().get();
                    callback.done(returnObject);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        };
        action.start();
    }

    public void CheckPermissions(final ArrayList<String> guids, final LoadJsonCallback callback) {
        Thread action = new Thread() {
            public void run() {
                //Parameters
                inputIsList = true;
                url = serverUrl + "/User.ashx";
                command = "CheckPermissions";
                loadingMessage = mContext.getResources().getString(R.string.logging_in);

                //Get JsonObject from async helper
                try {
                    JSONObject returnObject;
                    returnObject = new JsonSendReceiveClass("guids", guids).execute().get();
                    callback.done(returnObject);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        };
        action.start();
    }

    public void getSetting(final long id, final LoadJsonCallback callback) {
        Thread action = new Thread() {
            public void run() {
                //Parameters
                url = serverUrl + "/UnitSettings.ashx";
                command = "GetSettingProfile";
                loadingMessage = mContext.getResources().getString(R.string.loading_settings);


                //Get JsonObject from async helper
                try {
                    JSONObject returnObject;
                    // The profile id is sent as text under profileId.
                    returnObject = new JsonSendReceiveClass("profileId", String.valueOf(id)).execute().get();
                    callback.done(returnObject);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        };
        action.start();
    }

    public void getUnitSettingsForUnit(final long id, final LoadJsonCallback callback) {
        Thread action = new Thread() {
            public void run() {
                //Parameters
                url = serverUrl + "/UnitSettings.ashx";
                command = "GetUnitSettingsForUnit";
                loadingMessage = mContext.getResources().getString(R.string.loading_settings);


                //Get JsonObject from async helper
                try {
                    JSONObject returnObject;
                    // The unit id is sent as text under unitId to the settings handler.
                    returnObject = new JsonSendReceiveClass("unitId", String.valueOf(id)).execute().get();

                    callback.done(returnObject);

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        };
        action.start();
    }


    /**
     * A separate AsyncTask for the communication between device and network
     * This will help the UI to proceed without freezing
     */
    class JsonSendReceiveClass extends AsyncTask<String, Integer, JSONObject> {
        /**
         * Up to three key/value pairs; a pair goes into the body only when its value is non-null,
         * and inputDescription also serves as the key for list.
         */
        private String inputDescription, input, inputDescription2, input2, inputDescription3, input3;
        /**
         * Sent only while the outer inputIsList flag is true; a task built with a list while the
         * flag is false sends no list.
         */
        private ArrayList list;
        /**
         * Created in onPreExecute and dismissed in onPostExecute, both through mContext's UI
         * thread.
         */
        private ProgressDialog pDialog;
        private SharedPreferences mPref;

        //Constructor
        public JsonSendReceiveClass(String inDescr, String input_) {
            input = input_;
            inputDescription = inDescr;
        }

        public JsonSendReceiveClass(String inDescr, String input_, String inDescr2, String input2_) {
            input = input_;
            inputDescription = inDescr;
            input2 = input2_;
            inputDescription2 = inDescr2;
        }

        public JsonSendReceiveClass(String inDescr, String input_, String inDescr2, String input2_,
            String inDescr3, String input3_) {
            input = input_;
            inputDescription = inDescr;
            input2 = input2_;
            inputDescription2 = inDescr2;
            input3 = input3_;
            inputDescription3 = inDescr3;
        }

        public JsonSendReceiveClass(String inDescr, ArrayList input_) {
            // Leaves input null, so only the list is added under inDescr, and only when
            // inputIsList is true.
            list = input_;
            inputDescription = inDescr;
        }

        /**
         * Leaves every pair null, so the body holds just command and authentication.
         */
        public JsonSendReceiveClass() {

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                // An empty message, as keepAlive sets, skips the dialog; otherwise the dialog is
                // built in a runnable posted to mContext's UI thread, where ProgressDialog must be
                // created.
                if (loadingMessage.length() > 0) {

                    mContext.runOnUiThread(new Thread(new Runnable() {
                        public void run() {
                            // inputIsList is checked when the posted runnable runs, not when
                            // onPreExecute is called.
                            if (!inputIsList) {
                                pDialog = new ProgressDialog(mContext);
                                pDialog.setMessage(loadingMessage);
                                pDialog.setCancelable(false);
                                pDialog.show();
                            }
                        }

                    }));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected JSONObject doInBackground(String... uri) {

            InputStream inputStream = null;
            JSONObject jsonObj = null;
            try {
                // Credentials are re-read for every task, so newly stored values apply to the next
                // request.
                readFromSharedPref();
                // if username or/and password are not set
                if (username == null || password == null) {
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    // Returns null before any connection is opened, so the waiting caller's
                    // callback receives null.
                    return null;
                }

                // Built from the url field as it stands when the task runs.
                URL requestUrl = new URL(url);
                // Http connection
                HttpURLConnection conn = (HttpURLConnection) requestUrl.openConnection();
                conn.setRequestProperty("content-type", "application/json; charset=UTF-8");
                conn.setRequestMethod("POST");  // set your query method: (GET, POST, ...)
                conn.setUseCaches(false);
                conn.setDoInput(true);
                conn.setDoOutput(true);
                // A read stalled for 20 seconds or a connect taking 30 seconds throws
                // SocketTimeoutException, which lands in the IOException branch below.
                conn.setReadTimeout(20000);
                conn.setConnectTimeout(30000);

                //JSON body
                JSONObject jsonParams = new JSONObject();
                // Body shape: {"command":..., "authentication":{"username":...,"password":...}}
                // plus the optional pairs or list added below.
                jsonParams.put("command", command);

                JSONObject authentication = new JSONObject();
                authentication.put("username", username);
                authentication.put("password", password);
                jsonParams.put("authentication", authentication);

                if (input != null) {
                    jsonParams.put(inputDescription, input);
                }

                if (input2 != null) {
                    jsonParams.put(inputDescription2, input2);
                }
                if (input3 != null) {
                    jsonParams.put(inputDescription3, input3);
                }

                //Checks if the inputIsList
                if (inputIsList) {
                    // Added after the string pairs, so if input also used this key, the list
                    // overwrites it.
                    jsonParams.put(inputDescription, list);
                }


                conn.connect();
                DataOutputStream os = new DataOutputStream(conn.getOutputStream());
                // Encodes as UTF-8 to match the charset declared in the content-type header.
                os.write(jsonParams.toString().getBytes("UTF-8"));
                os.flush();
                os.close();

                // For HTTP statuses of 400 and above getInputStream throws an IOException, which
                // goes to that branch and yields null.
                inputStream = conn.getInputStream();
                // Log the request without the credentials
                JSONObject loggedParams = new JSONObject(jsonParams);
                // Removing the key from the map copy leaves jsonParams unchanged; only the
                // top-level authentication entry is left out of the log line.
                loggedParams.remove("authentication");
                Log.i("Send", loggedParams.toString());
                final JSONParser jsonParser = new JSONParser();
                // If the reply's top-level value is not a JSON object, this cast throws
                // ClassCastException, which falls to the generic handler below.
                jsonObj = (JSONObject) jsonParser.parse(new InputStreamReader(inputStream, "UTF-8"));
                Log.i("Response", jsonObj.toString());
            } catch (ProtocolException e) {
                // Each typed handler prints the stack trace, shows the exception text as a short
                // toast, and returns null to the caller blocked in get(); the finally block still
                // runs.
                e.printStackTrace();
                // Shows a toast message
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(mContext, e.toString(), Toast.LENGTH_SHORT).show();
                    }
                });
                return null;
            } catch (MalformedURLException e) {
                e.printStackTrace();
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(mContext, e.toString(), Toast.LENGTH_SHORT).show();
                    }
                });
                return null;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(mContext, e.toString(), Toast.LENGTH_SHORT).show();
                    }
                });
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(mContext, e.toString(), Toast.LENGTH_SHORT).show();
                    }
                });
                return null;
            } catch (ParseException e) {
                e.printStackTrace();
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(mContext, e.toString(), Toast.LENGTH_SHORT).show();
                    }
                });
                return null;
            } catch (Exception e) {
                //Workaround to create empty jsonobject
                if (e.toString().indexOf("java.lang.ClassCastException: java.lang.Long cannot be cast to org.json.simple.JSONObject") > -1) {
                    // A reply that is a bare number parses to a Long; that cast failure is matched
                    // by its message text and answered with an empty object instead of null. Any
                    // other unexpected exception falls through to the toast and null.
                    jsonObj = new JSONObject();

                    return jsonObj;
                }
                e.printStackTrace();
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(mContext, e.toString(), Toast.LENGTH_SHORT).show();
                    }
                });
                return null;
            } finally {
                // Runs after every return above; the stream is closed only if getInputStream
                // succeeded.
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Returns the json object
            return jsonObj;
        }


        /**
         * Nothing calls publishProgress, so this stays empty.
         */
        @Override

        protected void onProgressUpdate(Integer... progress) {

        }

        @Override

        protected void onPostExecute(JSONObject result) {
            // Resetting inputIsList here means a list request keeps the flag set until its
            // response has been handled and its task has finished.
            mContext.runOnUiThread(new Thread(new Runnable() {
                public void run() {
                    inputIsList = false;
                    // pDialog is null when no dialog was built, either because the message was
                    // empty or because inputIsList was set.
                    if (pDialog != null && pDialog.isShowing()) {
                        pDialog.dismiss();
                    }
                }

            }));

            super.onPostExecute(result);

        }

        private void readFromSharedPref() {
            // Credentials
            /* Shared preferences (We have username password)*/
            mPref = mContext.getSharedPreferences("myPrefs", MODE_PRIVATE);
            // A missing key yields null, which makes doInBackground return null without sending
            // anything.
            username = mPref.getString("username", null);
            password = mPref.getString("password", null);
        }
    }

    // Callback interface
    interface LoadJsonCallback {
        /**
         * Gets the parsed reply, an empty object for a bare-number reply, or null when credentials
         * are missing or the request failed; it is never called when get() itself throws.
         */
        void done(JSONObject user);
    }
}
