/*
 * Holds the data read from a resident ID card, as plain strings plus a Bitmap photo, filled
 * through setters and read back field by field, as an Android Bundle, or as one labelled text
 * line. Every setter stores its argument unchanged, except setPeopleNation, which turns a numeric
 * code into a group name before storing it. getBundleInfo and toString only read the current
 * state, so they show whatever setters have run so far, and fields never set stay null. No setter
 * validates or copies its input, so the object keeps the very Bitmap reference it was given.
 */
package com.priteria.idcard;

import android.graphics.Bitmap;
import android.os.Bundle;

public class Info {

	private String mPeopleName;
	private String mPeopleSex;
	private String mPeopleNation;
	private String mPeopleBirthday;
	private String mPeopleAddress;
	private String mPeopleIDCode;
	private String mDepartment;
	private String mStartDate;
	private String mEndDate;
	private String mPeopleRecentAddress;
	private Bitmap mPeoplePhoto;
	/**
	 * Written only by setFingerList and read only by getBundleInfo; it has no getter and is left
	 * out of toString.
	 */
	private String mFingerList;

	public void setFingerList(String fingerList) {
		this.mFingerList = fingerList;
	}
	
	public void setPeopleName(String peopleName) {
		this.mPeopleName = peopleName;
	}

	public void setPeopleSex(String peopleSex) {
		this.mPeopleSex = peopleSex;
	}

	public void setPeopleBirthday(String peopleBirthday) {
		this.mPeopleBirthday = peopleBirthday;
	}

	public void setPeopleAddress(String peopleAddress) {
		this.mPeopleAddress = peopleAddress;
	}

	public void setPeopleIDCode(String peopleIDCode) {
		this.mPeopleIDCode = peopleIDCode;
	}

	public void setDepartment(String mDepartment) {
		this.mDepartment = mDepartment;
	}

	public void setStartDate(String mStartDate) {
		this.mStartDate = mStartDate;
	}

	public void setEndDate(String mEndDate) {
		this.mEndDate = mEndDate;
	}

	public void setPeopleRecentAddress(String mPeopleRecentAddress) {
		this.mPeopleRecentAddress = mPeopleRecentAddress;
	}

	public void setPeoplePhoto(Bitmap mPeoplePhoto) {
		this.mPeoplePhoto = mPeoplePhoto;
	}

	public String getPeopleName() {
		return mPeopleName;
	}

	public String getPeopleSex() {
		return mPeopleSex;
	}

	public String getPeopleNation() {
		return mPeopleNation;
	}

	public String getPeopleBirthday() {
		return mPeopleBirthday;
	}

	public String getPeopleAddress() {
		return mPeopleAddress;
	}

	public String getPeopleIDCode() {
		return mPeopleIDCode;
	}

	public String getDepartment() {
		return mDepartment;
	}

	public String getStartDate() {
		return mStartDate;
	}

	public String getEndDate() {
		return mEndDate;
	}

	public String getPeopleRecentAddress() {
		return mPeopleRecentAddress;
	}

	public Bitmap getPeoplePhoto() {
		return mPeoplePhoto;
	}

	/**
	 * Builds a new Bundle on each call, with fixed string keys that a receiver must match exactly,
	 * such as "idCode" for the ID number. Null fields are stored as null values under their keys
	 * rather than left out, so all twelve keys are always present.
	 */
	public Bundle getBundleInfo() {
		Bundle bu = new Bundle();
		bu.putString("name", mPeopleName);
		bu.putString("sex", mPeopleSex);
		bu.putString("nation", mPeopleNation);
		bu.putString("birthday", mPeopleBirthday);
		bu.putString("address", mPeopleAddress);
		bu.putString("idCode", mPeopleIDCode);
		bu.putString("startDate", mStartDate);
		bu.putString("endDate", mEndDate);
		bu.putString("recentAddress", mPeopleRecentAddress);
		bu.putString("department", mDepartment);
		// Bitmap implements Parcelable, so the photo travels in the same Bundle as the text
		// fields; read it back with getParcelable("photo").
		bu.putParcelable("photo", mPeoplePhoto);
		bu.putString("fingerList", mFingerList);
		return bu;
	}
	
	@Override
	public String toString() {
		// Fields appear in a fixed order, separated by commas inside brackets, with Chinese
		// labels. Null fields print as "null", and the photo and finger list are not included.
		StringBuffer buffer = new StringBuffer("人员身份信息:[");
		buffer.append("姓名:").append(mPeopleName).append(",");
		buffer.append("性别:").append(mPeopleSex).append(",");
		buffer.append("民族:").append(mPeopleNation).append(",");
		buffer.append("出生日期:").append(mPeopleBirthday).append(",");
		buffer.append("住址:").append(mPeopleAddress).append(",");
		buffer.append("身份证号:").append(mPeopleIDCode).append(",");
		buffer.append("发证机关:").append(mDepartment).append(",");
		buffer.append("有效开始日期:").append(mStartDate).append(",");
		buffer.append("有效截止日期:").append(mEndDate).append(",");
		buffer.append("最新住址:").append(mPeopleRecentAddress).append("]");
		
		return buffer.toString();
	}
	
	/**
	 * Accepts either a numeric code or a name that is already readable. Integer.parseInt reads the
	 * string, codes 1 to 56, 97 and 98 are replaced by the matching name, and anything else is
	 * stored as given. For example, "3" and "03" both become "回", while "60" has no case and is
	 * kept as "60".
	 */
	public void setPeopleNation(String peopleNation) {
		try {
			int code = Integer.parseInt(peopleNation);

			switch (code) {
			case 1:
				this.mPeopleNation = "汉";
				break;
			case 2:
				this.mPeopleNation = "蒙古";
				break;
			case 3:
				this.mPeopleNation = "回";
				break;
			case 4:
				this.mPeopleNation = "藏";
				break;
			case 5:
				this.mPeopleNation = "维吾尔";
				break;
			case 6:
				this.mPeopleNation = "苗";
				break;
			case 7:
				this.mPeopleNation = "彝";
				break;
			case 8:
				this.mPeopleNation = "壮";
				break;
			case 9:
				this.mPeopleNation = "布依";
				break;
			case 10:
				this.mPeopleNation = "朝鲜";
				break;
			case 11:
				this.mPeopleNation = "满";
				break;
			case 12:
				this.mPeopleNation = "侗";
				break;
			case 13:
				this.mPeopleNation = "瑶";
				break;
			case 14:
				this.mPeopleNation = "白";
				break;
			case 15:
				this.mPeopleNation = "土家";
				break;
			case 16:
				this.mPeopleNation = "哈尼";
				break;
			case 17:
				this.mPeopleNation = "哈萨克";
				break;
			case 18:
				this.mPeopleNation = "傣";
				break;
			case 19:
				this.mPeopleNation = "黎";
				break;
			case 20:
				this.mPeopleNation = "傈僳";
				break;
			case 21:
				this.mPeopleNation = "佤";
				break;
			case 22:
				this.mPeopleNation = "畲";
				break;
			case 23:
				this.mPeopleNation = "高山";
				break;
			case 24:
				this.mPeopleNation = "拉祜";
				break;
			case 25:
				this.mPeopleNation = "水";
				break;
			case 26:
				this.mPeopleNation = "东乡";
				break;
			case 27:
				this.mPeopleNation = "纳西";
				break;
			case 28:
				this.mPeopleNation = "景颇";
				break;
			case 29:
				this.mPeopleNation = "柯尔克孜";
				break;
			case 30:
				this.mPeopleNation = "土";
				break;
			case 31:
				this.mPeopleNation = "达斡尔";
				break;
			case 32:
				this.mPeopleNation = "仫佬";
				break;
			case 33:
				this.mPeopleNation = "羌";
				break;
			case 34:
				this.mPeopleNation = "布朗";
				break;
			case 35:
				this.mPeopleNation = "撒拉";
				break;
			case 36:
				this.mPeopleNation = "毛南";
				break;
			case 37:
				this.mPeopleNation = "仡佬";
				break;
			case 38:
				this.mPeopleNation = "锡伯";
				break;
			case 39:
				this.mPeopleNation = "阿昌";
				break;
			case 40:
				this.mPeopleNation = "普米";
				break;
			case 41:
				this.mPeopleNation = "塔吉克";
				break;
			case 42:
				this.mPeopleNation = "怒";
				break;
			case 43:
				this.mPeopleNation = "乌孜别克";
				break;
			case 44:
				this.mPeopleNation = "俄罗斯";
				break;
			case 45:
				this.mPeopleNation = "鄂温克";
				break;
			case 46:
				this.mPeopleNation = "德昂";
				break;
			case 47:
				this.mPeopleNation = "保安";
				break;
			case 48:
				this.mPeopleNation = "裕固";
				break;
			case 49:
				this.mPeopleNation = "京";
				break;
			case 50:
				this.mPeopleNation = "塔塔尔";
				break;
			case 51:
				this.mPeopleNation = "独龙";
				break;
			case 52:
				this.mPeopleNation = "鄂伦春";
				break;
			case 53:
				this.mPeopleNation = "赫哲";
				break;
			case 54:
				this.mPeopleNation = "门巴";
				break;
			case 55:
				this.mPeopleNation = "珞巴";
				break;
			case 56:
				this.mPeopleNation = "基诺";
				break;
			case 97:
				this.mPeopleNation = "其他";
				break;
			case 98:
				this.mPeopleNation = "外国血统中国籍人士";
				break;
			// A number with no case, such as 0, a negative value, or anything from 57 to 96,
			// stores the original string rather than the parsed number, so any leading zeros stay
			// in place.
			default:
				this.mPeopleNation = peopleNation;
				break;
			}

		} catch (NumberFormatException e) {
			// Reached for names, blank strings, text with spaces, and null, because parseInt
			// throws NumberFormatException for each of them. A null argument therefore leaves the
			// field null.
			this.mPeopleNation = peopleNation;
		}

	}
}
