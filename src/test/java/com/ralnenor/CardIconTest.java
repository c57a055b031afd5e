package com.ralnenor;

import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CardIconTest {
    @Test
    public void drawableResolves() {
        assertNotEquals(0, ResourceHelper.getResourceId(RuntimeEnvironment.getApplication(), "drawable", "checkout_card_visa"));
    }
}
