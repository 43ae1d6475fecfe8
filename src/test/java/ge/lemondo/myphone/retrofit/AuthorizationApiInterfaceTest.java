/*
 * Sends a PIN request with a wrong check key through the Retrofit service against the fake API,
 * then checks the returned error code and description.
 */
package ge.lemondo.myphone.retrofit;

import static org.junit.Assert.assertEquals;

import ge.lemondo.myphone.retrofit.responsemodels.ResBooleanResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import phonehost.Api;

@RunWith(RobolectricTestRunner.class)
public class AuthorizationApiInterfaceTest {

    @Test
    public void wrongCheckKeyIsRefused() throws Exception {
        Api.start();
        ResBooleanResult result = ServiceFactory.getInstance().getService(AuthorizationApiInterface.class)
                .sendPinCode("599111222", "not-the-key").execute().body();
        assertEquals("err101", result.getErrorCode());
        assertEquals("Wrong CheckKey", result.getErrorDescription());
    }
}
