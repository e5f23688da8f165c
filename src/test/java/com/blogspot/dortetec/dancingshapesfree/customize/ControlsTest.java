/*
 * Robolectric tests of the custom controls as they sit on a freshly set up settings screen, each
 * found by its id. Listener calls are collected in the heard list, and idle runs a second of main
 * looper time so click animations finish and delayed clicks reach their listeners before the
 * checks.
 */
package com.blogspot.dortetec.dancingshapesfree.customize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.ColorMatrixColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.ImageButton;
import android.widget.TextView;

import com.blogspot.dortetec.dancingshapesfree.R;
import com.blogspot.dortetec.dancingshapesfree.SettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import com.blogspot.dortetec.dancingshapesfree.customize.list_selector.ListSelector;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {

    private SettingsActivity screen;
    private final List<Object> heard = new ArrayList<>();

    @Before
    public void setUp() {
        screen = Robolectric.setupActivity(SettingsActivity.class);
    }

    private static void idle() {
        // One second of looper time is more than the click animations need.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void animatedButtonGreysAndRestoresIconAndAnimatesClick() {
        AnimatedButton button = (AnimatedButton) screen.findViewById(R.id.button_exit);
        Drawable icon = button.getCompoundDrawables()[0];
        // A copy of the bounds, so the later comparison does not see changes made to the icon's
        // own Rect.
        Rect fitted = new Rect(icon.getBounds());
        button.setGray(true);
        Drawable gray = button.getCompoundDrawables()[0];
        assertNotSame(icon, gray);
        assertEquals(fitted, gray.getBounds());
        assertTrue(gray.getColorFilter() instanceof ColorMatrixColorFilter);
        // The grey icon is a separate copy; the original keeps no colour filter and comes back
        // unchanged.
        assertNull(icon.getColorFilter());
        button.setGray(false);
        assertSame(icon, button.getCompoundDrawables()[0]);
        assertEquals(fitted, icon.getBounds());

        button.setOnClickListener(heard::add);
        button.performClick();
        // performClick alone only starts the animation; the listener hears the button after idle.
        assertTrue("the listener waits for the animation", heard.isEmpty());
        idle();
        assertEquals(List.of(button), heard);
        button.setEnabled(false);
        // A disabled button is shown at half opacity.
        assertEquals(0.5F, button.getAlpha(), 0F);
    }

    @Test
    public void checkMutesOneNotificationOnly() {
        Check check = (Check) screen.findViewById(R.id.check_vbo_enabled);
        List<Object> unnotified = new ArrayList<>();
        check.setOnCheckListener(heard::add);
        check.setUnnotifiedCheckListener(unnotified::add);
        // The unnotified listener hears every state change, false, true, false, while the check
        // listener hears only the change made with notify true.
        check.setCheckedState(false, false);
        check.setCheckedState(true, true);
        check.setCheckedState(false, false);
        assertEquals(List.of(true), heard);
        assertEquals(List.of(false, true, false), unnotified);
    }

    @Test
    public void imageTextShowsEmptyIconForNullAndDimsWhenDisabled() {
        ImageText card = (ImageText) screen.findViewById(R.id.image_text_full_version);
        ImageButton icon = (ImageButton) card.findViewById(R.id.image_text_icon);
        // A null icon falls back to the empty image, recognised here by its bitmap width.
        card.setIcon((Drawable) null);
        int emptyWidth = ((BitmapDrawable) screen.getResources().getDrawable(R.drawable.empty)).getBitmap().getWidth();
        assertEquals(emptyWidth, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());

        card.setOnClickListener(heard::add);
        // Clicking the inner icon reports the whole card to the listener.
        icon.performClick();
        idle();
        assertEquals(List.of(card), heard);

        card.setEnabled(false);
        assertEquals(0.5F, card.findViewById(R.id.image_text_text).getAlpha(), 0F);
        // A disabled card ignores the click, so the count stays at one.
        card.performClick();
        idle();
        assertEquals(1, heard.size());
    }

    @Test
    public void listSelectorSelectRowWithoutNotifyOnlyShowsIt() {
        ListSelector selector = (ListSelector) screen.findViewById(R.id.list_selector_symmetry);
        selector.setOnSelectRowListener(row -> heard.add(row.value));
        // Value 9 shows as "9 copies" and, with notify false, the listener stays silent.
        selector.selectRow(9, false);
        assertEquals("9 copies", ((TextView) selector.findViewById(R.id.list_selector_result)).getText().toString());
        assertTrue(heard.isEmpty());
        selector.selectRow(5, true);
        assertEquals(List.of(5), heard);
    }
}
