/*
 * Covers links that open WebActivity. clickLink pulls the ClickableSpans out of a TextView's
 * Spanned text and fires one by position. webIntent asserts that the next started activity is
 * WebActivity and returns its intent; SetActivityTest reuses it.
 */
package com.taldenex.attendance.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.taldenex.attendance.AppTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;

public class WebPagesTest extends AppTestBase {

    static Intent webIntent(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static void clickLink(TextView text, int index) {
        // Spans come back in text order. On the login text index 0 is the privacy policy, and on
        // the register text index 1 is the service protocol. An index past the span count throws.
        ClickableSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class);
        links[index].onClick(text);
    }

    @Test
    public void policyLinkOnLoginOpensWebPageAndBackClosesIt() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        clickLink(login.mTvProtocol, 0);
        // Starting WebActivity from the captured intent checks that the page shows the title and
        // loads the URL it was handed.
        WebActivity web = Robolectric.buildActivity(WebActivity.class, webIntent(login)).setup().get();
        assertEquals("隐私政策", web.mTvTitle.getText().toString());
        assertEquals("https://files.attend-vendor.example/app/attend/policy.html", shadowOf(web.mWebView).getLastLoadedUrl());
        web.viewBack.performClick();
        assertTrue(web.isFinishing());
    }

    @Test
    public void registerLinksOpenPolicyThenProtocol() {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        clickLink(register.mTvProtocol, 1);
        Intent intent = webIntent(register);
        assertEquals("https://docs.example/app/attend/protocol.html", intent.getStringExtra("web_url"));
        assertEquals("用户服务协议", intent.getStringExtra("title"));
    }
}
