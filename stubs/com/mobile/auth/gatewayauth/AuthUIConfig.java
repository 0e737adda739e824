// Stand-in for the carrier sign-in SDK's look of its sign-in page: it keeps each setting by name.
// No page is drawn.
package com.mobile.auth.gatewayauth;

import android.widget.ImageView;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class AuthUIConfig {
    private final Map<String, Object> settings;

    private AuthUIConfig(Map<String, Object> settings) {
        this.settings = settings;
    }

    @Override
    public String toString() {
        return settings.toString();
    }

    public static class Builder {
        private final Map<String, Object> settings = new HashMap<>();

        private Builder set(String name, Object... values) {
            settings.put(name, values.length == 1 ? values[0] : Arrays.asList(values));
            return this;
        }

        public AuthUIConfig create() {
            return new AuthUIConfig(new HashMap<>(settings));
        }

        public Builder setDialogBottom(boolean value) {
            return set("DialogBottom", value);
        }

        public Builder setDialogHeight(int value) {
            return set("DialogHeight", value);
        }

        public Builder setAuthPageActIn(String value, String second) {
            return set("AuthPageActIn", value, second);
        }

        public Builder setAuthPageActOut(String value, String second) {
            return set("AuthPageActOut", value, second);
        }

        public Builder setPageBackgroundPath(String value) {
            return set("PageBackgroundPath", value);
        }

        public Builder setNavText(String value) {
            return set("NavText", value);
        }

        public Builder setNavTextSize(int value) {
            return set("NavTextSize", value);
        }

        public Builder setNavTextColor(int value) {
            return set("NavTextColor", value);
        }

        public Builder setNavColor(int value) {
            return set("NavColor", value);
        }

        public Builder setNavReturnImgPath(String value) {
            return set("NavReturnImgPath", value);
        }

        public Builder setNavReturnScaleType(ImageView.ScaleType value) {
            return set("NavReturnScaleType", value);
        }

        public Builder setNavReturnImgWidth(int value) {
            return set("NavReturnImgWidth", value);
        }

        public Builder setNavReturnImgHeight(int value) {
            return set("NavReturnImgHeight", value);
        }

        public Builder setWebNavColor(int value) {
            return set("WebNavColor", value);
        }

        public Builder setWebNavTextColor(int value) {
            return set("WebNavTextColor", value);
        }

        public Builder setWebNavTextSize(int value) {
            return set("WebNavTextSize", value);
        }

        public Builder setWebNavReturnImgPath(String value) {
            return set("WebNavReturnImgPath", value);
        }

        public Builder setStatusBarColor(int value) {
            return set("StatusBarColor", value);
        }

        public Builder setLightColor(boolean value) {
            return set("LightColor", value);
        }

        public Builder setNumberColor(int value) {
            return set("NumberColor", value);
        }

        public Builder setNumberSize(int value) {
            return set("NumberSize", value);
        }

        public Builder setNumFieldOffsetY(int value) {
            return set("NumFieldOffsetY", value);
        }

        public Builder setSloganHidden(boolean value) {
            return set("SloganHidden", value);
        }

        public Builder setLogBtnText(String value) {
            return set("LogBtnText", value);
        }

        public Builder setLogBtnTextColor(int value) {
            return set("LogBtnTextColor", value);
        }

        public Builder setLogBtnHeight(int value) {
            return set("LogBtnHeight", value);
        }

        public Builder setLogBtnTextSize(int value) {
            return set("LogBtnTextSize", value);
        }

        public Builder setLogBtnMarginLeftAndRight(int value) {
            return set("LogBtnMarginLeftAndRight", value);
        }

        public Builder setLogBtnBackgroundPath(String value) {
            return set("LogBtnBackgroundPath", value);
        }

        public Builder setLogBtnOffsetY(int value) {
            return set("LogBtnOffsetY", value);
        }

        public Builder setSwitchAccHidden(boolean value) {
            return set("SwitchAccHidden", value);
        }

        public Builder setSwitchAccText(String value) {
            return set("SwitchAccText", value);
        }

        public Builder setSwitchAccTextSize(int value) {
            return set("SwitchAccTextSize", value);
        }

        public Builder setSwitchAccTextColor(int value) {
            return set("SwitchAccTextColor", value);
        }

        public Builder setSwitchOffsetY(int value) {
            return set("SwitchOffsetY", value);
        }

        public Builder setAppPrivacyColor(int value, int second) {
            return set("AppPrivacyColor", value, second);
        }

        public Builder setPrivacyOffsetY(int value) {
            return set("PrivacyOffsetY", value);
        }

        public Builder setPrivacyState(boolean value) {
            return set("PrivacyState", value);
        }

        public Builder setProtocolGravity(int value) {
            return set("ProtocolGravity", value);
        }

        public Builder setPrivacyTextSize(int value) {
            return set("PrivacyTextSize", value);
        }

        public Builder setPrivacyMargin(int value) {
            return set("PrivacyMargin", value);
        }

        public Builder setPrivacyBefore(String value) {
            return set("PrivacyBefore", value);
        }

        public Builder setCheckboxHidden(boolean value) {
            return set("CheckboxHidden", value);
        }

        public Builder setScreenOrientation(int value) {
            return set("ScreenOrientation", value);
        }

        public Builder setAppPrivacyOne(String value, String second) {
            return set("AppPrivacyOne", value, second);
        }

        public Builder setAppPrivacyTwo(String value, String second) {
            return set("AppPrivacyTwo", value, second);
        }

        public Builder setAppPrivacyThree(String value, String second) {
            return set("AppPrivacyThree", value, second);
        }
    }
}
