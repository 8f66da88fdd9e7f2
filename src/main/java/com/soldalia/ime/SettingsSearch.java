/*
 * Provides in-app search over the settings screens. A fixed table of page and label pairs is
 * filtered by feature and translation settings, and an entry is kept only when every
 * whitespace-separated query term appears in it. locate then turns a label into a view inside a
 * settings content tree. It tries, in order, a special tag, an exact TextView text match, a
 * "module." tag, and finally a related parent label that findLabel searches for.
 */
package com.soldalia.ime;

import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

final class SettingsSearch {
    /**
     * Each entry pairs the page it belongs to with a searchable label, and several labels can
     * share one page. find skips null slots, so the table may hold them.
     */
    private static final Entry[] ITEMS = {
            new Entry("外观设置", "外观设置"), new Entry("外观设置", "外观"), new Entry("外观设置", "默认外观"),
            new Entry("外观设置", "自适应背景"), new Entry("外观设置", "悬浮面板"), new Entry("外观设置", "背景透明度"),
            new Entry("外观设置", "背景模糊度"), new Entry("外观设置", "按键透明度"),
            new Entry("外观设置", "气泡大小"),
            new Entry("字体设置", "字体设置"), new Entry("大小设置", "大小设置"), new Entry("底部显示", "底部显示"),
            new Entry("底部显示", "底部左侧"), new Entry("底部显示", "底部中间"), new Entry("底部显示", "底部右侧"),
            new Entry("按键反馈", "按键反馈"), new Entry("我的键盘", "我的键盘"), new Entry("我的键盘", "键盘排序"),
            new Entry("我的键盘", "系统键盘与语言设置"), new Entry("功能按键", "快捷粘贴"), new Entry("功能按键", "26 键顶部数字行"), new Entry("功能按键", "数字行"),
            new Entry("本地学习", "本地学习"), new Entry("本地学习", "学习用词习惯与新词"),
            new Entry("本地学习", "清空学习词库与使用习惯"),
            new Entry("辅助输入", "辅助输入"), null, new Entry("辅助输入", "模糊拼音"),
            new Entry("辅助输入", "拼音纠错"),
            new Entry("辅助输入", "英文输入"),
            new Entry("辅助输入", "英文句首首字母自动大写"),
            new Entry("个人词库", "个人词库"), new Entry("高级输入", "高级输入"), new Entry("高级输入", "滑动输入"),
            new Entry("实时翻译", "实时翻译"),
            new Entry("输入体验", "输入体验"), new Entry("打赏作者", "打赏作者"), new Entry("检测更新", "检测更新"),
            new Entry("按键反馈", "气泡"), new Entry("按键反馈", "按键气泡"), new Entry("按键反馈", "按键声音"),
            new Entry("按键反馈", "按键音效"), new Entry("按键反馈", "试听当前音效"),
            new Entry("按键反馈", "声音大小"), new Entry("按键反馈", "自定义音量"),
            new Entry("按键反馈", "按键震动"), new Entry("按键反馈", "振动大小"),
            new Entry("按键反馈", "自定义振动"), new Entry("实时翻译", "长按 Shift 开关翻译"),
            new Entry("实时翻译", "长按「选拼音」开关翻译"),
            new Entry("实时翻译", "用量"),
            new Entry("高级输入", "下载语音模型"),
            new Entry("高级输入", "允许使用麦克风"),
            new Entry("高级输入", "中英混合输入"),
            new Entry("高级输入", "数字输入格式"),
            new Entry("功能按键", "回车发送"),
            new Entry("隐私协议", "隐私协议"),
            new Entry("使用引导", "使用引导"),
            new Entry("关于", "官网"),
            new Entry("开源组件与授权", "开源组件与授权"),
            new Entry("关于", "设备唯一 ID"),
            new Entry("功能按键", "功能按键"),
            new Entry("高级输入", "听写"),
            new Entry("键盘背景", "键盘背景"),
            new Entry("键盘背景", "浅色 · 键盘背景"),
            new Entry("键盘背景", "深色 · 键盘背景"),
            new Entry("按键常态色", "按键常态色"),
            new Entry("按键常态色", "浅色 · 按键常态色"),
            new Entry("按键常态色", "深色 · 按键常态色"),
            new Entry("字体颜色", "字体颜色"),
            new Entry("字体颜色", "浅色 · 字体颜色"),
            new Entry("字体颜色", "深色 · 字体颜色"),
            new Entry("按键触碰颜色", "按键触碰颜色"),
            new Entry("按键触碰颜色", "浅色 · 按键触碰颜色"),
            new Entry("按键触碰颜色", "深色 · 按键触碰颜色"),
            new Entry("候选词底色", "候选词底色"),
            new Entry("候选词底色", "浅色 · 候选词底色"),
            new Entry("候选词底色", "深色 · 候选词底色"),
            new Entry("外观设置", "已添加应用"), new Entry("高级输入", "单手模式"), new Entry("实时翻译", "开启翻译"),
            new Entry("大小设置", "键盘高度"), new Entry("大小设置", "按键圆角"), new Entry("大小设置", "顶部圆角"),
            new Entry("大小设置", "键盘位置"), new Entry("大小设置", "上下间距"), new Entry("大小设置", "左右间距"),
            new Entry("字体设置", "键盘字体大小"), new Entry("字体设置", "候选字体大小"), new Entry("字体设置", "字体大小"), new Entry("字体设置", "键盘字体粗细"),
            new Entry("字体设置", "候选词字体粗细"), new Entry("功能按键", "删除键"), new Entry("功能按键", "空格键"), new Entry("功能按键", "快速双击"),
            new Entry("功能按键", "快速三击"), new Entry("功能按键", "空格键长按"), new Entry("我的键盘", "默认键盘"), new Entry("我的键盘", "添加键盘")
    };

    static List<Entry> find(String query, SharedPreferences preferences) {
        // Trimming first means the split below never yields an empty leading term, and
        // lower-casing with ROOT makes Latin terms such as "shift" match regardless of device
        // locale.
        String normalized = query.trim().toLowerCase(Locale.ROOT);
        List<Entry> results = new ArrayList<>();
        // A blank or all-space query returns an empty list rather than every entry.
        if (normalized.isEmpty()) return results;
        for (Entry entry : ITEMS) {
            if (entry == null) continue;
            // The whole translation page disappears from results unless the "translation" feature
            // is available.
            if ("实时翻译".equals(entry.page) && !FeatureFlags.available(preferences, "translation")) continue;
            // The long-press translation toggles are hidden while the translation master switch is
            // off, even if the feature itself is available; the "Shift" test is case-sensitive.
            if ((entry.label.contains("Shift") || entry.label.contains("选拼音"))
                    && !TranslationSettings.masterEnabled(preferences)) {
                continue;
            }
            if ((entry.label.contains("听写")
                    || entry.label.contains("语音模型")
                    || entry.label.contains("麦克风")) && !FeatureFlags.available(preferences, "dictation")) {
                continue;
            }
            if (entry.label.contains("滑动输入")
                    && !FeatureFlags.available(preferences, "glide")) {
                continue;
            }
            // Matching on page plus label lets a page name find all of that page's entries, for
            // example "按键反馈" finds every key-feedback item.
            String haystack = (entry.page + " " + entry.label).toLowerCase(Locale.ROOT);
            // The space-free label lets a query typed without spaces still match: "26键" is not in
            // "功能按键 26 键顶部数字行" but is in the compact "26键顶部数字行".
            String compact = entry.label.replace(" ", "").toLowerCase(Locale.ROOT);
            boolean matched = true;
            // All terms must match (AND), each against either string. For "按键 声音", both terms
            // occur in "按键反馈 按键声音", so that entry is kept.
            for (String term : normalized.split("\\s+")) {
                matched = matched && (haystack.contains(term) || compact.contains(term));
            }
            if (matched) results.add(entry);
        }
        return results;
    }

    static View locate(View content, String label) {
        // This label is reached only by its tag, without a text search.
        if ("官网".equals(label)) return content.findViewWithTag("about.website");
        View exact = findLabel(content, label);
        if (exact != null) return exact;
        View module = content.findViewWithTag("module." + label);
        if (module != null) return module;
        // Labels with no view of their own fall back to the nearest related label on the same
        // page. The branch order matters: any label containing "字体" maps to "字体大小" before the
        // translation test is reached.
        String target = null;
        if (Arrays.asList("按键音效", "试听当前音效", "声音大小", "自定义音量").contains(label)) {
            target = "按键声音";
        } else if (Arrays.asList("振动大小", "自定义振动").contains(label)) {
            target = "按键震动";
        } else if (label.contains("字体")) {
            target = "字体大小";
        } else if (label.equals("默认键盘")) return content.findViewWithTag("module.已添加键盘");
        else if (label.equals("空格键长按")) return content.findViewWithTag("function.row.space.hold");
        else if (label.contains("翻译") || label.contains("离线长句") || label.startsWith("文本")) {
            target = "开启翻译";
        } else if (label.equals("默认外观") || label.equals("已添加应用")) target = "外观";
        // Null means no view could be found for the label.
        return target == null ? null : findLabel(content, target);
    }

    /**
     * Depth-first, pre-order search that returns the first TextView whose whole text equals text
     * exactly, or null if none does.
     */
    static View findLabel(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
        if (!(view instanceof ViewGroup)) return null;
        ViewGroup group = (ViewGroup) view;
        for (int index = 0; index < group.getChildCount(); index++) {
            View found = findLabel(group.getChildAt(index), text);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Immutable result item; find returns the same instances stored in ITEMS.
     */
    static final class Entry {
        final String page;
        final String label;

        Entry(String page, String label) {
            this.page = page;
            this.label = label;
        }
    }
}
