package com.jalrelia.kmyjexamapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.jalrelia.kmyjexamapp.util.SPUtil;

import org.junit.Test;

public class LoginTest extends AppTestBase {

    @Test
    public void logsInToMainScreen() throws Exception {
        Intent main = login("2019001", "123456");
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(SPUtil.getInstance(app).getBoolean("isLoginSuccess", false));
    }
}
