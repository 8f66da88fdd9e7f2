/*
 * Supplies the text and asset access behind settings screens that show a privacy policy, an
 * improvement-program agreement and the bundled license files. The static initializer sorts a
 * fixed list of asset paths by their display title and freezes it as FILES, which both lists the
 * licenses and limits what readLicense will open. title turns a path into a display label,
 * readLicense returns one listed asset as UTF-8 text, and privacy builds the policy sections on
 * each call, varying one section by a feature flag.
 */
package com.soldalia.ime;

import android.content.SharedPreferences;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Non-instantiable holder; every member is static.
 */
final class SettingsDocuments {

    /**
     * Contact and link constants; nothing in this class reads them.
     */
    static final String CONTACT_EMAIL = "contact@soldalia.example";
    static final String WEBSITE = "https://soldalia.example/";
    static final String DICTIONARY = "https://github.com/example-dev/glasskeysinput";
    static final String LICENSES = "开源组件与授权";
    static final String DATE = "2026 年 12 月 1 日";

    /**
     * One heading and its body text; a body may hold several paragraphs separated by a blank line
     * ("\n\n").
     */
    static final class Section {
        final String title;
        final String body;
        Section(String title, String body) { this.title = title; this.body = body; }
    }

    /**
     * Assigned only in the static block below; it is sorted by title and unmodifiable, so it
     * serves as both the display order and the whitelist.
     */
    static final List<String> FILES;

    /**
     * Fixed eight-section agreement built once and shared by every caller, unlike privacy, which
     * builds a new list per call.
     */
    static final List<Section> IMPROVEMENT = Arrays.asList(
            new Section("一、自愿参加", "Jamie Rowe 维护这项计划，用真实的改选样本复测拼音切分、候选排序和联想。「统计 → 输入改进计划」默认关闭。点开后还需确认「同意并加入」。跳过、取消或退出，都可以继续打字。"),
            new Section("二、什么情况下会记录", "在中文全拼或九宫格里改选候选、改选拼音后选词、接受纠错，或在原处删除重写刚确认的内容时，可能形成一条样本。选择联想词时，也可能记录一次联想改选。改选有时只是用词习惯不同，开发者会结合按键和候选复测。"),
            new Section("三、一条样本包含什么", "样本包括这次的完整拼音或九宫格数字、锁定的读音、各步候选的文字和读音、选音前的候选、实际选择的位置，以及本次完整上屏结果。删除重写样本还包括被替换的输入和结果。联想样本还包括同一输入框里刚用本键盘确认的前词。随样本记录布局、应用版本和渠道。"),
            new Section("四、涉及个人内容时", "完整词句和候选可能带有姓名、地址、个人词条或其他私密内容。样本不附设备 ID、当前应用名或剪贴板内容，服务器建立连接时可见 IP。键盘会跳过识别出的密码、账号等直输框，以及声明禁止个性化学习的输入框。普通聊天框里也可能输入敏感内容，遇到这种情况可以先退出计划。"),
            new Section("五、发送、保存与复测", "每台设备每天最多提交 20 条。未发出的样本暂存在本机，发送成功后移除，超过 30 天的待发样本在清理时删除。服务器按北京时间归集样本，合并内容相同的记录并计数。成功生成日报后清理当日暂存。日报中的完整复测用例保留 90 天。开发者在后台用这些用例检查改动前后的结果。"),
            new Section("六、退出、查阅与删除", "在「统计 → 输入改进计划」关闭开关会停止新采样，并清除本机待发样本。关闭前已经发出的请求可能继续送达。服务器样本不带设备 ID，仅凭设备 ID 无法找出某个人的全部样本。如需查阅或删除某一条，可通过下方邮箱提供大致时间、版本和足以定位的简短线索，无需重发整段私密文字。"),
            new Section("七、效果与免责范围", "同一组九宫格按键可以对应多个读音和词句。提交样本有助于复测，但无法保证某个词一定升为首选，或某份样本在某个版本得到修正。开发者仍须依法保护样本、处理个人信息权利请求，并承担依法应负的责任。"),
            new Section("八、协议更新与联系", "你可以随时从统计页开关下方查看本协议。涉及采样范围或用途的重大变化，将在采用新规则前告知，并在依法需要时重新征得同意。开发者的联系邮箱见下方。")
    );

    private SettingsDocuments() {}

    /**
     * Matches the full asset path exactly, so "opencc-LICENSE.txt" without its "native-licenses/"
     * prefix is rejected.
     */
    static boolean isLicense(String fileName) {
        return FILES.contains(fileName);
    }

    /**
     * Example: "rime/models/NOTICE.txt" has its last slash at index 11, giving "NOTICE.txt" plus
     * the pinyin-model suffix, while "dictation/NOTICE.txt" gets the dictation suffix, so the two
     * entries don't show the same title.
     */
    static String title(String path) {
        int slash = path.lastIndexOf('/');
        // Paths with no slash, such as "stroke.LICENSE", are already their own title.
        if (slash < 0) return path;
        String name = path.substring(slash + 1);
        if ("NOTICE.txt".equals(name)) {
            return name + (path.startsWith("dictation/") ? "（听写）" : "（拼音模型）");
        }
        // The suffix separates "opencc-LICENSE.txt" from the root "OpenCC-LICENSE.txt", which
        // differ only in case and would otherwise compare equal under the case-insensitive sort.
        if (path.startsWith("native-licenses/opencc-")) return name + "（原生库）";
        return name;
    }

    /**
     * Throws IllegalArgumentException for any name outside FILES before opening an asset.
     */
    static String readLicense(AssetManager assets, String name) {
        if (!isLicense(name)) throw new IllegalArgumentException("Unknown license file");
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                assets.open(name), StandardCharsets.UTF_8))) {
            StringBuilder body = new StringBuilder();
            char[] buffer = new char[4096];
            int read;
            while ((read = reader.read(buffer)) != -1) body.append(buffer, 0, read);
            return body.toString();
        } catch (IOException e) {
            // Any IOException, including a failed open, yields a fixed message instead of an
            // exception, so callers always get displayable text.
            return "暂时无法读取此授权文件。";
        }
    }

    /**
     * Returns a new mutable list of eight sections on each call.
     */
    static List<Section> privacy(SharedPreferences prefs) {
        List<Section> sections = new ArrayList<>();
        sections.add(new Section("一、适用范围与开发者",
                "本协议适用于 Jamie Rowe 开发的 Glass Keys 安卓输入法，说明哪些数据留在手机、哪些操作会联网，以及怎样管理自己的记录。开发者的联系邮箱见协议末尾。"));
        sections.add(new Section("二、日常输入与本地学习",
                "普通拼音和笔画输入在本机处理。个人词库、本地学习记录和离线模型保存在应用内。「设置 → 本地学习」可以关闭学习，也可以清空已有学习记录。快捷粘贴在本机读取剪贴板供你粘贴，不收集剪贴板内容。应用不读取通讯录，也不申请定位权限。"));
        sections.add(new Section("三、麦克风与屏幕授权",
                "使用离线听写时，应用通过麦克风接收声音，在本机识别。初次下载语音模型需要联网。在支持自适应玻璃的版本中，开启该功能并同意系统屏幕授权后，应用在本机处理画面并绘制键盘背景。语音和这些画面不会随使用统计上传。你可以关闭相应功能，或通过系统结束授权。"));
        // Both branches share the same first paragraph; when the translation flag is available,
        // the true branch adds an online-translation paragraph after a blank line.
        String hosts = FeatureFlags.available(prefs, "translation")
                ? "检查更新、下载模型、获取功能配置时，应用会连接相应服务。服务器可以看到连接 IP，并据此估算地区。设备登记与功能授权使用设备 ID、机型、版本和渠道。设备 ID 由系统提供的设备标识经哈希生成，无法取得时使用本机生成的随机标识。\n\n你的设备如已获授权，开启在线翻译后，停顿预取或确认会将待译文本交给翻译服务及其模型服务商，设备 ID 用于核对授权与额度。可在「设置 → 实时翻译」关闭。"
                : "检查更新、下载模型、获取功能配置时，应用会连接相应服务。服务器可以看到连接 IP，并据此估算地区。设备登记与功能授权使用设备 ID、机型、版本和渠道。设备 ID 由系统提供的设备标识经哈希生成，无法取得时使用本机生成的随机标识。";
        sections.add(new Section("四、联网服务与设备记录", hosts));
        sections.add(new Section("五、统计、诊断与改进样本",
                "候选命中、九宫格拼音匹配和删除重写在本机累计次数，自动上报汇总值。自动崩溃与异常报告包含设备 ID、机型、系统和应用版本、错误类型和代码位置，不含输入正文。「关于 → 诊断服务」可以关闭自动报告。\n\n手动推送的详细日志可能包含按键、拼音、候选、上屏文字和当前应用包名。密码框和无痕输入使用受限记录。只有在推送前确认后，详细日志才会发给开发者。\n\n「统计 → 输入改进计划」默认关闭，单独确认加入后才发送完整输入和改选样本。开关下方可查看独立协议。"));
        sections.add(new Section("六、保存、删除与个人权利",
                "本地学习记录可以在学习设置中清空，详细日志可以在诊断服务中清空。清除应用数据会移除本机词库、设置和统计。服务器诊断及设备记录按排查故障、统计及提供功能所需期限处理。改进计划的待发样本与日报有单独的期限。\n\n你可以通过下方邮箱申请查阅、复制、更正或删除与你有关的记录，也可以询问处理方式。设备记录可提供「关于」页的设备 ID，手动日志可提供推送时间。为避免披露他人记录，开发者可能需要核对能够定位该记录的信息。"));
        sections.add(new Section("七、使用提示与免责范围",
                "拼音候选、纠错和听写可能出现同音误选、断句偏差或识别错误，发送重要内容前请核对上屏文字。系统权限、网络和设备状态可能影响可选服务。本条说明功能的使用限制。开发者依法承担数据安全和个人信息保护责任。法律禁止免除的责任，包括因故意或重大过失造成财产损失的责任，以及造成人身损害的责任，均不因本协议免除。"));
        sections.add(new Section("八、协议更新与联系",
                "新版协议会在此页公布并标注日期。若个人信息的处理目的、方式或种类有变化，开发者会告知，并在依法需要时重新取得同意。隐私问题、权利请求和投诉可直接发往下方邮箱。"));
        return sections;
    }

    static {
        // Arrays.asList yields a fixed-size list backed by the array, which still allows the
        // in-place sort below.
        List<String> names = Arrays.asList(
                "dictionary-sources.txt",
                "rime-ice-LICENSE.txt",
                "wanxiang-LICENSE.txt",
                "stroke.LICENSE",
                "handwriting-LICENSE.txt",
                "pinyin-data-LICENSE.txt",
                "symspell-LICENSE.txt",
                "OpenCC-LICENSE.txt",
                "Unicode-LICENSE.txt",
                "rime/models/NOTICE.txt",
                "rime/models/CrossWOZ-APACHE-2.0.txt",
                "dictation/NOTICE.txt",
                "ui-glass-NOTICE.txt",
                "native-licenses/librime-LICENSE.txt",
                "native-licenses/opencc-LICENSE.txt",
                "native-licenses/boost-LICENSE.txt",
                "native-licenses/leveldb-LICENSE.txt",
                "native-licenses/marisa-LICENSE.txt",
                "native-licenses/yaml-cpp-LICENSE.txt");
        // Sorting by title rather than by path lets the "native-licenses/" and "rime/" entries
        // fall among the root files by file name; List.sort is stable.
        names.sort(Comparator.comparing(
                SettingsDocuments::title, String.CASE_INSENSITIVE_ORDER));
        // Wrapped unmodifiable so no caller can reorder or extend the whitelist.
        FILES = Collections.unmodifiableList(names);
    }
}
