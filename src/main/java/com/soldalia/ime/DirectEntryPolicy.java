/*
 * Decides whether an editor is a credential or account field, checking its input type first, then
 * its field name, then its hint and label text. Password variations and email addresses match at
 * once. Search actions and person-name or multi-line text fields are ruled out before the name and
 * text checks run. Names and hints are lowercased and matched by substring, with Chinese and
 * English phrases.
 */
package com.soldalia.ime;

import android.text.InputType;
import android.view.inputmethod.EditorInfo;

import java.util.Locale;
import java.util.regex.Pattern;

final class DirectEntryPolicy {
    private static final Pattern FIELD_PATTERN = Pattern.compile(
            "username|user_name|userid|user_id|login|signin|sign_in|email|e_mail|account|"
                    + "password|passwd|passcode|pwd");
    private static final Pattern HINT_PATTERN = Pattern.compile(
            "账号|帐号|账户|用户名|登录名|登陆名|通行证|邮箱|电子邮件|手机号码|手机号|密码|"
                    + "username|user name|userid|user id|e-mail|email|password|passwd|"
                    + "passcode|login name|sign in|signin|account");
    private static final Pattern WHITESPACE = Pattern.compile("\\s+");

    static boolean matches(EditorInfo editorInfo) {
        if (editorInfo == null) {
            return false;
        }
        int inputClass = editorInfo.inputType & InputType.TYPE_MASK_CLASS;
        int variation = editorInfo.inputType & InputType.TYPE_MASK_VARIATION;
        // Numeric password fields match regardless of name or hint.
        if (inputClass == InputType.TYPE_CLASS_NUMBER
                && variation == InputType.TYPE_NUMBER_VARIATION_PASSWORD) {
            return true;
        }
        if (inputClass == InputType.TYPE_CLASS_TEXT
                && (variation == InputType.TYPE_TEXT_VARIATION_PASSWORD
                || variation == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                || variation == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD
                || variation == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                || variation == InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS)) {
            return true;
        }
        // This exclusion comes after the password and email checks, so a password field with a
        // search action still matches. It comes before the name check, so a multi-line field named
        // login does not match.
        if ((editorInfo.imeOptions & EditorInfo.IME_MASK_ACTION) == EditorInfo.IME_ACTION_SEARCH
                || (inputClass == InputType.TYPE_CLASS_TEXT
                && (variation == InputType.TYPE_TEXT_VARIATION_PERSON_NAME
                || (editorInfo.inputType & InputType.TYPE_TEXT_FLAG_MULTI_LINE) != 0))) {
            return false;
        }
        String field = (editorInfo.fieldName == null
                ? "" : editorInfo.fieldName.toLowerCase(Locale.ROOT));
        // find matches anywhere in the lowercased name, so "emailField" or "new_password" match.
        if (!field.isEmpty() && FIELD_PATTERN.matcher(field).find()) {
            return true;
        }
        // Hint and label are joined by a space and trimmed, so either one alone is enough.
        String hint = ((editorInfo.hintText == null ? "" : editorInfo.hintText.toString())
                + " " + (editorInfo.label == null ? "" : editorInfo.label.toString())).trim();
        if (hint.isEmpty()) {
            return false;
        }
        String normalized = WHITESPACE.matcher(hint).replaceAll(" ").toLowerCase(Locale.ROOT);
        // Search wording outranks any credential word, e.g. "search account" gives false; 搜索 may
        // appear anywhere, but search only counts at the start.
        if (normalized.contains("搜索") || normalized.startsWith("search")) {
            return false;
        }
        return HINT_PATTERN.matcher(normalized).find();
    }

    private DirectEntryPolicy() {
    }
}
