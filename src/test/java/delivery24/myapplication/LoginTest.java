package delivery24.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginTest extends AppTest {

    @Test
    public void loginOpensHomeAndKeepsTheProfile() {
        login("somchai", "1234");
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(Main2Activity.class.getName(), next.getComponent().getClassName());
        assertEquals("Somchai Jaidee", prefs("login").getString("name", ""));
        assertEquals("KK-1234", prefs("login").getString("license", ""));
        assertTrue(prefs("login").getBoolean("uptodate", false));
        assertEquals(36, prefs("login").getString("uuid", "").length());
    }
}
