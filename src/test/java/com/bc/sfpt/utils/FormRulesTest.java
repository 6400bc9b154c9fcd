/*
 * Robolectric tests check the field rules in MTools and MStringUtils, and LimitInputTextWatcher,
 * against sample inputs. The ID-card cases cover an 18-digit number with an upper- or lower-case X
 * check character, a different final digit, month 13, a year of 2030, and 15- and 16-character
 * inputs. The double-click test relies on the last click time that isFastDoubleClick keeps between
 * calls.
 */
package com.bc.sfpt.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.bc.sfpt.X5Test;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the account forms check their fields with. */
@RunWith(RobolectricTestRunner.class)
public class FormRulesTest extends X5Test {

    @Test
    public void idCardNeedsCheckDigitAndRealDate() {
        assertTrue(MTools.isRealIdCard("11010519491231002X"));
        assertTrue(MTools.isRealIdCard("11010519491231002x"));
        assertFalse(MTools.isRealIdCard("110105194912310021"));
        assertFalse(MTools.isRealIdCard("110105194913320027"));
        assertFalse(MTools.isRealIdCard("110105203001010028"));
        // Fifteen digits is the older form with a two-digit year and no check digit; 491331 in the
        // second case has month 13.
        assertTrue(MTools.isRealIdCard("110105491231002"));
        assertFalse(MTools.isRealIdCard("110105491331002"));
        assertFalse(MTools.isRealIdCard("1101051949123100"));
    }

    @Test
    public void passwordPhoneAndEmail() {
        // Lengths 6 and 16 pass; 5 and 17 fail.
        assertFalse(MTools.isPasswLength("12345"));
        assertTrue(MTools.isPasswLength("123456"));
        assertTrue(MTools.isPasswLength("1234567890123456"));
        assertFalse(MTools.isPasswLength("12345678901234567"));

        // A phone must be 11 characters, all digits, starting with 1.
        assertTrue(MStringUtils.isPhone("13800000000"));
        assertFalse(MStringUtils.isPhone("23800000000"));
        assertFalse(MStringUtils.isPhone("1380000000"));
        assertFalse(MStringUtils.isPhone("1380000000a"));

        assertTrue(MStringUtils.isEmail("li@school.cn"));
        assertFalse(MStringUtils.isEmail("li@school"));
    }

    @Test
    public void nameFieldKeepsChineseAndLetters() {
        EditText name = new EditText(RuntimeEnvironment.getApplication());
        name.addTextChangedListener(new LimitInputTextWatcher(name));
        name.setText("王 小明abc123!");
        // The watcher drops the space, the digits and '!' as the text is set, and keeps the
        // Chinese characters and Latin letters in order.
        assertEquals("王小明abc", name.getText().toString());
    }

    @Test
    public void secondClickWithin500msIsRefused() throws Exception {
        // The first wait goes past the 500 ms window, so no click from an earlier test counts. A
        // call straight after that is refused, and one after a second wait passes again.
        Thread.sleep(520);
        assertFalse(MTools.isFastDoubleClick());
        assertTrue(MTools.isFastDoubleClick());
        Thread.sleep(520);
        assertFalse(MTools.isFastDoubleClick());
    }
}
