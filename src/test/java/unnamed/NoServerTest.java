/*
 * Starts the client without a server and waits until the lobby screen (type 3) shows its status
 * text for a server list that could not be read.
 */
package unnamed;

import static unnamed.Play.*;

import org.junit.Test;

public class NoServerTest {

    @Test
    public void lobbyShowsItsErrorWhenTheListCannotBeRead() throws Exception {
        start(false);
        waitFor("the list error", () -> "\u8bfb\u53d6\u5217\u8868\u51fa\u9519".equals(view().statusText) && view().screenType == 3);
    }
}
