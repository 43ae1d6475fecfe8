package ge.lemondo.myphone.ui.common.listeners;

import ge.lemondo.myphone.utils.CustomException;

import java.text.ParseException;

import org.json.JSONException;

/**
 * This interface is used for sending a request to the server and
 * handling its response on the main thread for updating UI
 *
 */

public interface ResponseFromServerInterface {
    /**
     * This method sends request to server synchronously
     */
    public Object sendToServer() throws JSONException, ParseException, CustomException;

    /**
     * Receives response on java UI thread (main thread) and updates UI
     */
    public void responseInUiThread(Object object, CustomException exception);
}
