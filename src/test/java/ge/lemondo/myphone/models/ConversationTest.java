/*
 * Checks how a conversation builds its key from member numbers, and that saving it makes the
 * conversation findable by that key.
 */
package ge.lemondo.myphone.models;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import phonehost.Users;

@RunWith(RobolectricTestRunner.class)
public class ConversationTest {

    @Test
    public void keyHoldsEachParsedNumberOnceInDescendingOrder() {
        Users.signIn();
        Conversation conversation = new Conversation(true);
        conversation.addPhone(Phone.getPhoneByNumber("2000003"));
        conversation.addPhone(Phone.getPhoneByNumber("+995 599 000 111"));
        conversation.addPhone(Phone.getPhoneByNumber("2000003"));
        // The key is each distinct parsed number in descending order with a slash after each: the
        // repeated 2000003 appears once, "+995 599 000 111" becomes 599000111, and 2000001, never
        // added here, is included too.
        assertEquals("599000111/2000003/2000001/", conversation.getPhoneNumbersString());

        conversation.saveOrUpdate();
        assertEquals(conversation.getId(), Conversation.getConversationByNumbers("599000111/2000003/2000001/").getId());
        assertEquals(-1, Conversation.getConversationByNumbers("2000003/2000001/").getId());
    }
}
