/*
 * Checks both pay methods through the stubs. alipay's result map must come back on the main
 * thread. wxpay must start WXPayEntryActivity with the request's fields, and that activity's
 * answer must complete the call with null.
 */
package com.velmevo.update;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.velmevo.update.wxapi.WXPayEntryActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PayTest {
	private final List<Object> results = new ArrayList<>();

	@Test
	public void alipayAnswersTheDartSideOnTheMainThread() throws Exception {
		MainActivity activity = Host.start();
		// The PayTask stub always returns a cancelled order, which is the map expected below.
		Host.run(() -> Host.call(activity, "alipay", Map.of("str", "app_id=1&biz_content=x"), result -> {
			results.add(Looper.myLooper() == Looper.getMainLooper());
			results.add(result);
		}), () -> !results.isEmpty());
		assertEquals(List.of(true, Map.of("resultStatus", "6001", "memo", "用户中途取消", "result", "")), results);
	}

	@Test
	public void wxpaySendsTheRequestAndItsAnswerGivesNull() {
		// This answer arrives while no call is waiting, and it must not reach the later call's
		// results.
		Robolectric.buildActivity(WXPayEntryActivity.class, new Intent().putExtra("errCode", -2)).setup();
		MainActivity activity = Host.start();
		Host.call(activity, "wxpay", Map.of("obj", Map.of("appid", "wx1", "partnerid", "p2", "prepayid", "pr3",
				"noncestr", "n4", "timestamp", "t5", "package", "Sign=WXPay", "sign", "s6")), results::add);

		Intent answer = shadowOf(activity).getNextStartedActivity();
		assertEquals(WXPayEntryActivity.class.getName(), answer.getComponent().getClassName());
		assertEquals("wx1 p2 pr3 n4 t5 Sign=WXPay s6", String.join(" ", answer.getStringExtra("appId"),
				answer.getStringExtra("partnerId"), answer.getStringExtra("prepayId"), answer.getStringExtra("nonceStr"),
				answer.getStringExtra("timeStamp"), answer.getStringExtra("packageValue"), answer.getStringExtra("sign")));
		// The call stays open until the entry activity answers.
		assertEquals(List.of(), results);

		Robolectric.buildActivity(WXPayEntryActivity.class, answer).setup();
		// Arrays.asList is used here because List.of rejects null.
		assertEquals(Arrays.asList((Object) null), results);
	}
}
