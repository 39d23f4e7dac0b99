/*
 * Tests Info's two outputs. getBundleInfo carries all twelve keys even when fields are unset, and
 * toString shows ten labelled fields in a fixed order. The tests also cover how setPeopleNation
 * turns numeric nation codes into names and keeps other values as given.
 */
package com.priteria.idcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InfoTest {

	@Test
	public void bundleHoldsAllTwelveKeysWithNullsAndPhoto() {
		Info info = new Info();
		info.setPeopleName("张三");
		info.setPeopleIDCode("110101199001011234");
		Bitmap photo = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
		info.setPeoplePhoto(photo);

		Bundle bundle = info.getBundleInfo();

		// The key count is 12 even though most setters were not called: unset fields are stored
		// with null values rather than left out, as the null "sex" below shows.
		assertEquals(12, bundle.size());
		for (String key : new String[] { "name", "sex", "nation", "birthday", "address", "idCode",
				"startDate", "endDate", "recentAddress", "department", "photo", "fingerList" }) {
			assertTrue(key, bundle.containsKey(key));
		}
		assertEquals("张三", bundle.getString("name"));
		assertEquals("110101199001011234", bundle.getString("idCode"));
		assertNull(bundle.getString("sex"));
		// assertSame shows the bundle holds the very Bitmap given to setPeoplePhoto.
		assertSame(photo, bundle.getParcelable("photo"));
	}

	@Test
	public void toStringListsLabelledFieldsInOrderWithNulls() {
		Info info = new Info();
		info.setPeopleName("李四");
		info.setPeopleSex("女");
		info.setPeopleNation("1");
		info.setPeopleAddress("北京市");
		info.setPeopleRecentAddress("上海市");
		info.setFingerList("f");

		// Unset birthday, ID code and dates print as "null", and nation code "1" prints as its
		// name. Photo and fingerList are set or settable but never appear in toString.
		assertEquals("人员身份信息:[姓名:李四,性别:女,民族:汉,出生日期:null,住址:北京市,身份证号:null,"
				+ "发证机关:null,有效开始日期:null,有效截止日期:null,最新住址:上海市]", info.toString());
	}

	@Test
	public void nationCodeBecomesNameOtherwiseKept() {
		Info info = new Info();
		info.setPeopleNation("3");
		assertEquals("回", info.getPeopleNation());
		// A leading zero is accepted, so "03" maps like "3". The three-digit "060" is not mapped
		// and comes back as given.
		info.setPeopleNation("03");
		assertEquals("回", info.getPeopleNation());
		info.setPeopleNation("060");
		assertEquals("060", info.getPeopleNation());
		info.setPeopleNation("满");
		assertEquals("满", info.getPeopleNation());
		// null is kept rather than mapped or replaced.
		info.setPeopleNation(null);
		assertNull(info.getPeopleNation());
	}
}
