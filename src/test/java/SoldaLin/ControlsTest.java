/*
 * Checks that the pause menu's Controls option switches a free-play board to the diagonal layout.
 * Before the switch, '1' moves nothing and leaves no held key. After it, '9', '7', '3' and '1'
 * each move the cursor one cell, and the arrow keys no longer move it.
 */
package SoldaLin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ControlsTest {
    @Test
    public void afterChoosingTheDiagonalLayoutInThePauseMenuKeys1379MoveTheCursor() throws Exception {
        Phone.toMainMenu();
        PlayerSteps.startFreePlayGame();
        int[] start = PlayerSteps.cursor(); // the board's top corner
        // in the plain layout '1' moves nothing, and once released it is no longer held
        Phone.key('1');
        assertEquals(0, ((Integer) Phone.game("heldKeys")).intValue());

        Phone.key(Phone.RIGHT_SOFT);
        PlayerSteps.waitForScreen(1);
        PlayerSteps.choose(0); // Options
        PlayerSteps.choose(3); // Controls
        Phone.key(Phone.FIRE);
        assertEquals(1, PlayerSteps.gameByte("diagonalControls"));
        // Two right soft keys return to the pause menu (screen 1); the third leaves it for the
        // board.
        Phone.key(Phone.RIGHT_SOFT);
        Phone.key(Phone.RIGHT_SOFT);
        assertEquals(1, PlayerSteps.screenId());
        Phone.key(Phone.RIGHT_SOFT);
        PlayerSteps.waitForTurn();

        // As traced by the assertions, '9' adds one to x, '7' adds one to y, '3' takes one from y
        // and '1' takes one from x. The four steps therefore end back at start.
        PlayerSteps.step('9');
        assertArrayEquals(new int[] {start[0] + 1, start[1]}, PlayerSteps.cursor());
        PlayerSteps.step('7');
        assertArrayEquals(new int[] {start[0] + 1, start[1] + 1}, PlayerSteps.cursor());
        PlayerSteps.step('3');
        assertArrayEquals(new int[] {start[0] + 1, start[1]}, PlayerSteps.cursor());
        PlayerSteps.step('1');
        assertArrayEquals(start, PlayerSteps.cursor());
        // the plain layout's keys no longer move it
        PlayerSteps.step(Phone.RIGHT);
        PlayerSteps.step(Phone.DOWN);
        assertArrayEquals(start, PlayerSteps.cursor());
    }
}
