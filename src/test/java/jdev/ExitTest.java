/*
 * From the start menu, up then select is expected to exit: the canvas raises exitRequested, and
 * the static instance of CatMID becomes null.
 */
package jdev;

import static org.junit.Assert.*;

import org.junit.Test;

public class ExitTest {
    @Test
    public void exitClosesTheMidlet() throws Exception {
        Phone.startToMenu(false);
        Phone.press(Phone.UP);
        Phone.press(Phone.SELECT);
        Phone.waitFor("exit", () -> (Boolean) Phone.get(Phone.canvas, "exitRequested"));
        // The field is private, so it is read by reflection, passing null for the static field.
        java.lang.reflect.Field instance = CatMID.class.getDeclaredField("instance");
        instance.setAccessible(true);
        assertNull(instance.get(null));
    }
}
