/*
 * Drives a step-by-step guided tour over the settings screens: a static table maps each page name
 * to ordered hints keyed by view tags, and marks() walks a page's view tree to pair visible tagged
 * views with those hints. bind() picks the current step from a per-page checkpoint in
 * SharedPreferences and mounts one Spotlight overlay. Its previous and next callbacks save a new
 * checkpoint and call bind() again. Spotlight dims the screen, cuts a hole around the target,
 * follows it on every pre-draw pass and places a card with an arrow above or below it. Some steps
 * open a child page instead of advancing, based on childPage() and a "guide.return." preference.
 */
package com.soldalia.ime;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class SettingsTour {
    /**
     * Order matters here: chapter() reads this array 1-based, and tab() sends the first four
     * entries to tab 0.
     */
    static final String[] PAGES = {"我的键盘", "辅助输入", "功能按键", "开始", "设置", "外观设置", "字体设置", "大小设置", "底部显示", "按键反馈", "本地学习", "高级输入", "实时翻译", "统计", "关于"};
    /**
     * Filled only by the static initializer through content(). Marks are later gathered in
     * view-tree order, so the insertion order here matters only for which wildcard entry is tried
     * first.
     */
    private static final Map<String, Content> PAGES_CONTENT = new HashMap<>();

    /**
     * put() with an existing key replaces the Hint but keeps its first position in the
     * LinkedHashMap.
     */
    private static final class Content extends LinkedHashMap<String, Hint> {
        void add(String key, String title, String body) { put(key, new Hint(key, title, body)); }
    }

    /**
     * 1-based lookup: chapter(1) is "我的键盘" and chapter(15) is "关于"; 0, negatives and 16 or more
     * give "".
     */
    static String chapter(int index) { return index > 0 && index <= PAGES.length ? PAGES[index-1] : ""; }
    static boolean previewPage(String title) { return "大小设置".equals(title) || "字体设置".equals(title); }
    /**
     * Indices 0–3 map to tab 0, "统计" to 2 and "关于" to 3. Everything else, including names not in
     * PAGES (indexOf gives -1), maps to 1. For example, "设置" at index 4 gives 1.
     */
    static int tab(String page) { int i = Arrays.asList(PAGES).indexOf(page); return i >= 0 && i <= 3 ? 0 : "统计".equals(page) ? 2 : "关于".equals(page) ? 3 : 1; }

    /**
     * Returns the page a sub-page is opened from, or null for pages reached directly from a tab.
     * License pages resolve to "开源组件与授权", which itself resolves to "关于", so chains can be two
     * levels deep.
     */
    static String parentOf(String page) {
        if (page == null) return null;
        if (AppearanceColor.page(page) != null) return "外观设置";
        if ("个人词库".equals(page)) return "辅助输入";
        if ("输入体验".equals(page)) return "开始";
        if ("输入改进计划协议".equals(page)) return "统计";
        if (SettingsDocuments.isLicense(page)) return "开源组件与授权";
        if ("检测更新".equals(page) || "诊断服务".equals(page) || "隐私协议".equals(page) || "打赏作者".equals(page) || "开源组件与授权".equals(page)) return "关于";
        return null;
    }
    /**
     * Builds a breadcrumb by recursing up parentOf() until a page has no parent, then prefixing
     * the tab label unless it equals that page. For a license page this gives path("关于") + " › " +
     * title("开源组件与授权") + " › " + title(license).
     */
    static String path(String page) {
        String parent = parentOf(page);
        if (parent != null) return path(parent) + " › " + SettingsDocuments.title(page);
        String root = SettingsTabBar.LABELS[tab(page)];
        return root.equals(page) ? page : root + " › " + page;
    }

    /**
     * Registers a fresh Content under the page name; calling it twice for one page replaces the
     * earlier hints.
     */
    private static Content content(String page) { Content c = new Content(); PAGES_CONTENT.put(page, c); return c; }

    static {
        // Each key is a view tag looked up in collect(). A trailing "*" makes it a prefix match.
        // Keys starting with "option." can also name a child page that childPage() may open.
        Content keyboard = content("我的键盘");
        keyboard.add("option.添加键盘", "添加键盘", "点这里选语言和布局。九宫格、全键盘、笔画可以一起添加。");
        keyboard.add("keyboard.row.*", "默认键盘", "点键盘名称可以设为默认，也可以移除。切回 Glass Keys 时会优先打开默认键盘。");
        keyboard.add("keyboard.move.*", "切换顺序", "长按右侧三条线可拖动排序，轻点可直接选位置。打字时的切换列表也按这个顺序排列。");
        keyboard.add("option.系统键盘与语言设置", "系统键盘与语言设置", "这里打开手机系统的键盘与语言管理页面，返回后可接着看引导。");

        Content input = content("辅助输入");
        input.add("option.个人词库", "个人词库", "点进去可以给名字、地址或常用短语设一个输入码。以后输入这个码，就能在候选栏找到整条词。");
        input.add("correction.toggle", "拼音纠错", "按错相邻字母时，键盘会尝试在候选栏里给出原本想打的词。");
        input.add("switch.englishCaps", "英文句首大写", "打开后，英文键盘会在句子开头自动切到大写。");
        input.add("fuzzy.toggle", "模糊拼音", "打开后可以分别选择容易混淆的声母和韵母。只勾你平时分不清的音组。");
        // One hint per fuzzy rule, keyed by the rule's preference key so it matches the view
        // tagged with that key; all share the same body.
        for (InputAssistSettings.FuzzyRule r : InputAssistSettings.RULES) input.add(r.prefKey, r.label, "需要混用这组拼音时打开。打开后，输入其中一种读音也可以找到另一种读音的候选。");

        Content phrase = content("个人词库");
        phrase.add("quick.phrase.row.*", "编辑已有词条", "点已经添加的词条，可以修改输入码、短语，也可以移除它。");
        phrase.add("option.添加个人词条", "添加个人词条", "填写输入码和完整短语并保存。在键盘打出输入码时，这个短语就会出现在候选里。");

        Content function = content("功能按键");
        function.add("function.row.delete.up", "删除键上滑", "选出向上划过删除键时要做的事。清空当前拼音会保留已经确认的文字。");
        function.add("function.row.delete.down", "删除键下滑", "为向下划过删除键选一个动作。很少用这个手势时可以选「无」。");
        function.add("function.row.delete.hold", "长按删除键", "选择按住删除键时的动作。例如渐进加速删除，按住越久删得越快。");
        function.add("function.row.englishSpace.shortUp", "英文空格上滑", "选好动作后，用英文键盘时从空格键短按上滑就能触发。");
        function.add("function.row.space.double", "空格快速双击", "选「逗号」后连点两下空格，中文键盘输入全角逗号，英文输入半角逗号。");
        function.add("function.row.space.triple", "空格快速三击", "选「句号」后连点三下空格，中文输入句号，英文输入英文句点。");
        function.add("function.row.space.hold", "长按空格", "选择按住空格后移动光标或进行语音识别。不同的语音模式有各自的松手动作。");
        function.add("option.26 键顶部数字行", "26 键顶部数字行", "选择哪些输入框需要数字行。打开后，数字会出现在字母键上面。");
        function.add("switch.quickPaste", "快捷粘贴", "打开后可以在键盘上通过快捷粘贴按钮插入刚复制的内容。");
        function.add("option.回车发送", "回车发送", "决定在哪些应用里用键盘右下角的回车键发送消息。选自定义后可以逐个添加应用。");
        function.add("app.list.toggle", "已选应用", "点列表里的应用可以将它从回车发送名单中移除。");
        function.add("option.添加应用", "添加发送应用", "选择需要回车发送的应用，其他应用继续使用各自的回车行为。");

        Content setup = content("开始");
        setup.add("tour.try", "输入体验", "点输入框试打「你好」。全拼输入 nihao，九宫格按 64426，然后点候选栏里的「你好」。");
        setup.add("option.更多测试输入框", "更多测试输入框", "点进去能试长句、搜索、发送、数字和密码，看看键盘怎样随输入框切换。");
        Content field = content("输入体验");
        field.add("tour.field.在这里测试中文长句", "中文长句", "连续输入一串拼音，试着从候选栏选出整句。");
        field.add("tour.field.测试搜索", "搜索", "点这里，看键盘右下角的动作键怎样变成搜索。");
        field.add("tour.field.测试发送", "发送", "这个输入框请求发送动作，适合查看聊天时的键盘布局。");
        field.add("tour.field.测试数字", "数字", "点这里查看输入数字时的布局。");
        field.add("tour.field.测试密码 · 请勿输入真实密码", "密码", "可以用几个随意的字母试试密码键盘，无需输入真实密码。");
        // The search page has a single hint, so its tour is one step long.
        content("设置").add("settings.search", "搜索设置", "记得功能名时可以从这里搜，比如输入「圆角」就能找到大小设置里的对应位置。");

        Content appearance = content("外观设置");
        appearance.add("option.外观", "键盘外观", "可以跟随系统，也可以固定浅色或深色。选择「自定义」后，可按应用单独设置。");
        appearance.add("option.默认外观", "默认外观", "没有单独指定外观的应用会使用这里的选择。");
        appearance.add("app.list.toggle", "已添加应用", "点已添加的应用可以调整它的深浅色，或移除单独设置。");
        appearance.add("option.添加应用", "添加应用", "从列表选择应用，再指定它使用的浅色或深色键盘。");
        appearance.add("adaptiveBackdropSwitch", "自适应玻璃效果", "开启并按提示授权后，键盘会根据可采集到的背景显示玻璃效果。");
        appearance.add("dockGlassSwitch", "键盘底板样式", "在这里切换键盘底板的外形，观察预览中边缘的变化。");
        appearance.add("option.预览键盘", "预览键盘", "先选平时使用的布局，下方会显示这套键盘的外观。");
        appearance.add("option.键盘背景", "键盘背景", "调整整块键盘底板的颜色。点进去可分别给浅色、深色外观选色。");
        appearance.add("option.按键常态色", "按键常态色", "这里调的是手指没有按下时每个键帽的底色。");
        appearance.add("option.字体颜色", "字体颜色", "设置键盘文字颜色，搭配底色可以让按键上的字更清楚。");
        appearance.add("option.按键触碰颜色", "按键触碰颜色", "选一个按下按键时才会出现的颜色，可以为深浅色分别设置。");
        appearance.add("option.候选词底色", "候选词底色", "调整候选栏里选中词背后的颜色。");
        appearance.add("slider.glass", "背景透明度", "拖动滑块，观察下方预览中，键盘后面的底图能透出来多少。");
        appearance.add("slider.backgroundBlurAmount", "背景模糊度", "调整透过玻璃看到的背景有多清晰，按键上的文字仍然清楚。");
        appearance.add("slider.keyTransparency", "按键透明度", "调整键帽本身的通透程度，可以与底板的透明度分开设置。");
        appearance.add("slider.keyBubbleSize", "气泡大小", "拖动滑块查看按下字母时弹出的气泡大小。气泡样式可在「按键反馈」里选择。");

        Content typeface = content("字体设置");
        typeface.add("size.预览键盘", "预览键盘", "选九宫格、全键盘或其他布局，下方会显示所选键盘。");
        typeface.add("size.字体大小", "字体大小", "「跟随系统」沿用手机字号。选「自定义」后，下方会出现四项调节，引导会按顺序带你试。");
        typeface.add("candidateFontLevel", "候选字体大小", "拖动滑块，看预览顶部那排候选词变大或变小。");
        typeface.add("candidateFontWeight", "候选词字体粗细", "让候选栏的笔画变细或加粗，字号由上一项单独调节。");
        typeface.add("keyboardFontLevel", "键盘字体大小", "这一项改变键帽上的字母、数字和符号大小。");
        typeface.add("keyboardFontWeight", "键盘字体粗细", "调整键帽文字的笔画粗细，观察下方按键上的变化。");

        Content size = content("大小设置");
        size.add("size.预览键盘", "预览键盘", "选择要预览和调整的布局，下方会换成对应键盘。");
        size.add("size.应用范围", "应用范围", "选「所有键盘」可一起调整。想只改这套布局，就选「仅当前键盘」。");
        size.add("size.调整按键", "调整按键", "可以一起调所有按键的间距，也可以只调字母键或功能键。");
        size.add("size.height", "键盘高度", "拖动会把键盘整体拉高或压矮。看下方预览，找到拇指容易够到的高度。");
        size.add("size.position", "键盘位置", "上下移动按键区，底部按钮留在原位。滑块下限会随底部布局变化。");
        size.add("size.gapX", "左右间距", "拖动查看同一行按键之间的空隙。中间的 0 dp 是原始间距。");
        size.add("size.gapY", "上下间距", "单独调相邻两行按键之间的距离。左右间距可以保持刚才的设置。");
        size.add("size.圆角范围", "圆角范围", "选择同时调整所有键，或只调整字母数字符号键、功能键。");
        size.add("size.radius", "按键圆角", "拖动会改变所选按键四角的弧度，下方键帽会实时变化。");
        size.add("slider.panelTopRadius", "顶部圆角", "调整键盘整块底板上方两个角的弧度，滑到 0% 是直角。");
        size.add("size.reset", "恢复默认大小", "需要撤销整套大小调整时才点这里。看完这项可以直接继续。");

        Content bottom = content("底部显示");
        bottom.add("option.底部左侧", "底部左侧", "选一个放在键盘左下方的动作，例如切换键盘。可以在选项里留空。");
        bottom.add("option.底部中间", "底部中间", "这一项设置空格键下方中间的位置，可以安排收起键盘等动作。");
        bottom.add("option.底部右侧", "底部右侧", "选择键盘右下方的按钮，和左侧、中间可以分别设置。");

        Content vibration = content("按键反馈");
        vibration.add("option.按键气泡", "按键气泡", "选择按住字母时弹出的提示样式。气泡的大小可以在外观设置中调节。");
        vibration.add("switch.sound", "按键声音", "打开后，下面可以选音效、试听并决定音量。");
        vibration.add("option.按键音效", "按键音效", "选择打字时听到的声音，选中后会播放一次。");
        vibration.add("option.试听当前音效", "试听", "点一下听当前的按键声，再决定要不要换。");
        vibration.add("option.声音大小", "声音大小", "可以跟随系统铃声或媒体音量，也可以选自定义。");
        vibration.add("slider.soundVolume", "自定义音量", "拖动来微调按键声的响度。");
        vibration.add("switch.vibration", "按键震动", "打开后，按键时会有触感反馈，下方会出现强度选项。");
        vibration.add("option.振动大小", "振动大小", "可以采用系统默认触感，或选择自定义强度。");
        vibration.add("slider.vibrationStrength", "自定义振动", "拖动调整触感强度，试出你喜欢的力度。");

        Content learning = content("本地学习");
        learning.add("tour.learning", "学习用词习惯与新词", "打开后，键盘会在本机记住常选的词，之后打字时用来调整候选顺序。");
        learning.add("option.清空学习词库与使用习惯", "清空学习记录", "需要从头学习时才使用。点入会让你确认是否清空，看引导可以直接继续。");

        Content advanced = content("高级输入");
        advanced.add("option.单手模式", "单手模式", "选左侧或右侧，让按键和候选靠近拇指。选「滑动」可在打字时用手势切换。");
        advanced.add("switch.glide", "滑动输入", "打开后，在支持的字母键盘上依次滑过字母，再抬手选词。");
        advanced.add("dictation.toggle", "开启听写", "想用语音打字时打开。首次使用需要麦克风权限和离线语音模型。");
        advanced.add("option.离线语音模型", "离线语音模型", "查看语音模型有没有准备好，以及下载进度。");
        advanced.add("option.下载语音模型", "下载模型", "需要语音输入时，可从这里下载识别模型。");
        advanced.add("option.重新下载", "重新下载", "上次模型下载失败时，从这里重试。");
        advanced.add("option.删除语音模型*", "删除模型", "不再需要离线听写时，可以从这里释放模型占用的空间。");
        advanced.add("option.允许使用麦克风", "麦克风权限", "允许后，键盘才能在你主动听写时接收声音。");
        advanced.add("option.中英混合输入", "中英混合输入", "选择中英文是否混合识别，或按当前键盘语言区分。");
        advanced.add("option.中文", "中文数字格式", "选择中文听写中的数字用汉字还是数字显示。");
        advanced.add("option.英文", "英文数字格式", "选择英文听写中的数字用单词还是数字显示。");

        Content translation = content("实时翻译");
        translation.add("translation.toggle", "开启翻译", "开启后，可在键盘的翻译栏选择目标语言。");
        translation.add("option.用量", "翻译用量", "点进去可查看用量或填写激活码。");
        translation.add("switch.shiftTranslation", "Shift 快捷开关", "开启后，长按 Shift 可以切换键盘内的翻译状态。");
        translation.add("switch.ninePinyinTranslation", "九宫格快捷开关", "开启后，可长按「选拼音」切换翻译。");

        Content stats = content("统计");
        stats.add("metric.候选词首字命中率", "首字命中率", "蓝环表示统计中首字命中的比例。没有样本时显示横线。");
        stats.add("metric.九宫格拼音正确率", "九宫格拼音正确率", "绿环反映九宫格输入时拼音命中的情况。");
        stats.add("metric.手动删除重写率", "手动删除重写率", "紫环表示输入后又删除重写的比例。");
        stats.add("improvement.switch", "输入改进计划", "是否参与由你决定。打开后会先说明上报内容，确认后才加入。");
        stats.add("improvement.agreement", "改进计划协议", "点这里可查看收集哪些内容、怎样使用，以及如何退出。");

        Content about = content("关于");
        about.add("option.检测更新", "检测更新", "右侧有蓝色提示时，可以点进去看版本、更新日志和下载进度。");
        about.add("option.诊断服务", "诊断服务", "遇到问题时，从这里查看日志采集与上报选项。");
        about.add("option.隐私协议", "隐私协议", "可以查看输入数据如何处理，也能在协议末尾找到开发者邮箱。");
        about.add("option.打赏作者", "打赏作者", "点进去可以查看自愿打赏的方式。");
        about.add("about.copy_id", "设备唯一 ID", "需要反馈设备问题时，点复制按钮取得本机 ID。");
        about.add("about.copyright", "版本与版权", "这里可查当前安装的版本和版权信息。");
        about.add("about.copy_website", "官网", "点复制图标取得官网地址，可粘贴到浏览器访问。");
        about.add("about.dictionary", "词库源文件", "这里展示词库源文件所在的项目地址。");
        about.add("about.licenses", "开源组件与授权", "点进去可按组件名称查看授权原文。");

        Content update = content("检测更新");
        update.add("update.version", "当前版本", "查看手机现在安装的版本和所属渠道。");
        update.add("update.latest", "最新版本", "这里显示刚检查到的版本，也可与当前版本对照。");
        update.add("update.progress", "下载进度", "下载期间看这里的进度，稍慢时可以先留意已经收到的数据量。");
        update.add("update.notes", "更新日志", "先看看这一版改了什么，再决定是否下载。");
        update.add("update.action", "检查或下载", "按钮会随状态变化，依次用于检查更新、下载安装包或打开安装界面。");

        Content diagnostics = content("诊断服务");
        diagnostics.add("diagnostics.automatic_upload", "自动上传崩溃与异常", "这里决定是否自动上报错误类型、版本与设备信息。");
        diagnostics.add("diagnostics.toggle", "日志采集", "遇到问题时开启采集，复现后再提交诊断日志。");
        diagnostics.add("option.推送诊断日志", "推送诊断日志", "复现问题后，可从这里手动提交诊断日志。");
        diagnostics.add("option.手写采样", "手写采样", "进入练习字表，可按提示写字以测试笔迹。");
        diagnostics.add("option.清空诊断日志", "清空诊断日志", "需要移除本机已有诊断记录时使用。");

        Content privacy = content("隐私协议");
        privacy.add("tour.privacy", "隐私协议", "这里说明本地输入、联网功能和诊断信息怎样处理。可以在协议页查看正文。");
        privacy.add("contact.copy", "联系开发者", "点复制图标就能取得邮箱，粘贴到邮件的收件人栏即可联系。");

        Content donate = content("打赏作者");
        donate.add("donation.save.alipay", "支付宝", "可以保存支付宝收款码，自愿选择是否打赏。");
        donate.add("donation.save.wechat", "微信", "可以保存微信收款码，再在微信中从相册识别。");

        // Shared by every page that AppearanceColor.page recognises; marks() redirects those pages
        // here.
        Content palette = content("色卡");
        palette.add("option.外观", "编辑浅色或深色", "先选要修改的外观。两套颜色分别保存。");
        palette.add("option.预览键盘", "预览键盘", "切换预览布局，看看这套配色在不同键盘上的效果。");
        palette.add("tour.palette", "选择颜色", "轻点色块，下方键盘会显示所选颜色。");
        palette.add("reset.*", "恢复默认", "只恢复当前深浅模式下这一项的颜色。点入后还可以取消。");

        // These pages have no parentOf() entry. They are reached only by name, and license pages
        // are redirected to "授权原文" in marks().
        content("开源组件与授权").add("tour.license.first", "授权文件列表", "每行对应一份随应用提供的授权文件，点名称即可读原文。");
        content("打开字体设置").add("option.字体设置", "进入字体设置", "点这里打开实物键盘预览，从预览键盘开始逐项调整。");
        content("打开大小设置").add("option.大小设置", "进入大小设置", "点这里打开页面，按屏幕顺序调整键盘的大小和位置。");
        content("授权原文").add("license.text", "授权原文", "这里可以阅读所选文件。返回后会回到授权文件列表。");
        content("输入改进计划协议").add("tour.agreement", "输入改进计划协议", "这里说明加入后提交哪些输入样本以及怎样退出，可阅读后自行决定。");
    }

    /**
     * Strips the 7-character "option." prefix to get a candidate page, with three tags overridden
     * explicitly. The candidate is returned only if parentOf() names this parent. For example,
     * "option.个人词库" on "辅助输入" gives "个人词库", while "option.添加键盘" on "我的键盘" gives null because
     * parentOf("添加键盘") is null.
     */
    private static String childPage(String parent, String tag) {
        String page = tag.startsWith("option.") ? tag.substring(7) : null;
        if ("option.更多测试输入框".equals(tag)) page = "输入体验";
        if ("about.licenses".equals(tag)) page = "开源组件与授权";
        if ("improvement.agreement".equals(tag)) page = "输入改进计划协议";
        return parent.equals(parentOf(page)) ? page : null;
    }

    /**
     * Removes "guideDetail" and every "guide.item." and "guide.return." key in one editor. Key
     * names come from getAll(), so keys added after that call are not removed. apply() writes
     * asynchronously.
     */
    static void clear(SharedPreferences p) {
        SharedPreferences.Editor e = p.edit().remove("guideDetail");
        for (String k : p.getAll().keySet()) if (k.startsWith("guide.item.") || k.startsWith("guide.return.")) e.remove(k);
        e.apply();
    }
    static void checkpoint(SharedPreferences p, String page, String tag) { p.edit().putString("guide.item." + page, tag).apply(); }

    /**
     * Immutable hint record; tag is the key from the table, including any trailing "*".
     */
    static final class Hint { final String tag, title, body; Hint(String tag, String title, String body) { this.tag=tag; this.title=title; this.body=body; } }
    /**
     * Pairs the view found in the tree with its hint; Spotlight later rereads the tag from target.
     */
    static final class Mark { final View target; final Hint hint; Mark(View target, Hint hint) { this.target=target; this.hint=hint; } }

    /**
     * Renders one step of the page's tour. Each navigation callback rebuilds the overlay by
     * calling bind() again, so the step list is recollected from the live view tree every time.
     */
    static void bind(Activity activity, FrameLayout root, View content, String page, String heading, SharedPreferences prefs, Runnable back, Runnable complete, Runnable skip, String doneLabel, boolean firstChapter) {
        // Ensures only one overlay exists; Spotlight tags itself "tour.overlay" in its
        // constructor.
        View old = root.findViewWithTag("tour.overlay"); if (old != null) root.removeView(old);
        // With no matching views the page is treated as done. The posted check skips complete if
        // the content was detached or another bind() added an overlay in the meantime.
        List<Mark> marks = marks(content, page); if (marks.isEmpty()) { root.post(() -> { if (content.isAttachedToWindow() && root.findViewWithTag("tour.overlay") == null) complete.run(); }); return; }
        // "@last" resumes at the final step. Otherwise the loop below picks the step whose tag was
        // saved. If that tag is no longer visible, the tour starts again at step 0.
        String saved = prefs.getString("guide.item." + page, ""); int index = "@last".equals(saved) ? marks.size() - 1 : 0;
        for (int i = 0; i < marks.size(); i++) if (marks.get(i).hint.tag.equals(saved)) index = i;
        // Effectively final copy so the lambdas below can capture it.
        int current = index;
        // Rewrites the checkpoint with the resolved tag, replacing "@last" or a tag that was not
        // found.
        Mark m = marks.get(current); checkpoint(prefs, page, m.hint.tag);
        // On the first step, previous runs the caller's back action. Otherwise it saves the
        // earlier tag and rebinds, which lands on that step because of the lookup loop above.
        Runnable previous = current == 0 ? back : () -> { checkpoint(prefs, page, marks.get(current-1).hint.tag); bind(activity, root, content, page, heading, prefs, back, complete, skip, doneLabel, firstChapter); };
        // On the last step, next is the caller's complete action; otherwise it checkpoints the
        // following tag and rebinds.
        Runnable next = current + 1 == marks.size() ? complete : () -> { checkpoint(prefs, page, marks.get(current+1).hint.tag); bind(activity, root, content, page, heading, prefs, back, complete, skip, doneLabel, firstChapter); };
        String child = childPage(page, m.hint.tag);
        // A step that leads to a child page enters it, unless "guide.return." for this page holds
        // the same tag. In that case the button advances instead of reopening the child.
        boolean enter = child != null && !m.hint.tag.equals(prefs.getString("guide.return." + page, ""));
        // Entering requires the activity to be a SetupActivity; the cast runs only when the button
        // is pressed.
        Runnable action = enter ? () -> ((SetupActivity)activity).showGuideChild(child) : next;
        String actionLabel = enter ? "进入设置" : current + 1 == marks.size() ? doneLabel : "下一项";
        // The previous button is dropped on the first step when firstChapter is true. The
        // title is the heading, three spaces, then "n/total".
        root.addView(new Spotlight(activity, content, m, heading + "   " + (current+1) + "/" + marks.size(), current == 0 && firstChapter ? null : previous, action, skip, actionLabel), new FrameLayout.LayoutParams(-1,-1));
    }

    /**
     * Color pages share the "色卡" hints and license pages share "授权原文". A page with no table entry
     * yields an empty list, which makes bind() complete at once.
     */
    static List<Mark> marks(View content, String page) {
        if (AppearanceColor.page(page) != null) page = "色卡";
        else if (SettingsDocuments.isLicense(page)) page = "授权原文";
        Content definitions = PAGES_CONTENT.get(page);
        List<Mark> result = new ArrayList<>();
        if (definitions != null) collect(content, definitions, new HashSet<>(), result);
        return result;
    }

    /**
     * Pre-order depth-first walk, so marks follow on-screen tree order, not table order. A view
     * that is INVISIBLE or GONE is skipped together with all its children. The seen set keeps each
     * hint once: with several "keyboard.row.*" rows, only the first row becomes a step. An exact
     * tag match is tried before wildcards, and wildcards are tried in insertion order.
     */
    private static void collect(View view, Content definitions, Set<String> seen, List<Mark> result) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view.getTag() instanceof String tag) {
            Hint hint = definitions.get(tag);
            // 以 * 结尾的 tag 按前缀匹配。
            if (hint == null) for (Hint candidate : definitions.values()) if (candidate.tag.endsWith("*") && tag.startsWith(candidate.tag.substring(0, candidate.tag.length() - 1))) { hint = candidate; break; }
            if (hint != null && seen.add(hint.tag)) result.add(new Mark(view, hint));
        }
        if (view instanceof ViewGroup group) for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), definitions, seen, result);
    }

    /**
     * Full-screen overlay holding a glass backdrop and a scrolling card. As a pre-draw listener it
     * recomputes the hole every frame and relayouts only when the hole or usable height changed.
     */
    static final class Spotlight extends FrameLayout implements ViewTreeObserver.OnPreDrawListener {
        /**
         * target starts null, so the first pre-draw finds the view by targetTag and scrolls it
         * into view. previousHole holds the last frame's hole for change detection.
         */
        private final View page; private final View preview; private final String targetTag; private final boolean hasPreview; private final SettingsPalette palette; private final SettingsGlass.Glass glass; final Runnable previous; private final ScrollView bubble; private View target; private final RectF hole = new RectF(), previousHole = new RectF();
        private final RectF previewArea = new RectF();
        /**
         * through remembers whether the current gesture began inside the hole. safeBottom is the
         * last usable height, with 0 until the first pre-draw, and both measure and layout use it.
         */
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG); private final Path path = new Path(); private boolean through, showAbove; private int arrowX, safeBottom; private final Rect visible=new Rect(), windowRect=new Rect(); private final int[] location=new int[2], origin=new int[2];

        /**
         * The size preview is preferred over the appearance preview. setWillNotDraw(false) is
         * needed so onDraw runs for this FrameLayout. The glass gets elevation 6dp and the bubble
         * translationZ 7dp, so the card draws above its backdrop. The glass starts at 0×0 and is
         * sized in onLayout to match the bubble.
         */
        Spotlight(Activity activity, View content, Mark mark, String title, Runnable previous, Runnable complete, Runnable skip, String actionLabel) {
            super(activity); page=content; this.previous=previous; View found=content.findViewWithTag("size.preview"); preview=found==null?content.findViewWithTag("appearance.preview"):found; targetTag=(String)mark.target.getTag(); hasPreview=preview!=null; palette=SettingsPalette.of(activity); setTag("tour.overlay"); setWillNotDraw(false); setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            glass = SettingsGlass.surface(activity, content, palette.surface, 24); glass.setTag("tour.glass"); glass.setElevation(dp(6)); addView(glass, new FrameLayout.LayoutParams(0,0));
            bubble=new ScrollView(activity); bubble.setFillViewport(false); bubble.setBackground(shape(0,24)); bubble.setClipToOutline(true); bubble.setTranslationZ(dp(7));
            LinearLayout card=new LinearLayout(activity); card.setOrientation(LinearLayout.VERTICAL); card.setPadding(dp(16),dp(4),dp(16),dp(10)); bubble.addView(card);
            LinearLayout top=new LinearLayout(activity); top.setGravity(Gravity.CENTER_VERTICAL); top.addView(label(title,12,palette.accent), new LinearLayout.LayoutParams(0,-2,1f)); top.addView(button("跳过引导",false,skip), new LinearLayout.LayoutParams(-2,dp(44))); card.addView(top);
            TextView headline=label(mark.hint.title,19,palette.ink); headline.setTypeface(Typeface.DEFAULT_BOLD); if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.P) headline.setAccessibilityHeading(true); card.addView(headline);
            TextView body=label(mark.hint.body,15,palette.ink); body.setLineSpacing(dp(2),1); body.setPadding(0,dp(4),0,dp(8)); card.addView(body);
            LinearLayout actions=new LinearLayout(activity); actions.setGravity(Gravity.END|Gravity.CENTER_VERTICAL); if (previous!=null) actions.addView(button("上一项",false,previous), new LinearLayout.LayoutParams(-2,dp(44)));
            actions.addView(button(actionLabel,true,complete), new LinearLayout.LayoutParams(-2,dp(44))); card.addView(actions); addView(bubble,new FrameLayout.LayoutParams(-2,-2));
        }

        /**
         * Rounds density-scaled values, for example 90dp at density 2.75 gives 247.5, which rounds
         * to 248.
         */
        private int dp(float value) { return Math.round(value*getResources().getDisplayMetrics().density); }
        /**
         * A color of 0 gives a transparent fill, used for outline-style buttons.
         */
        private GradientDrawable shape(int color,int radius) { GradientDrawable d=new GradientDrawable(); d.setColor(color); d.setCornerRadius(dp(radius)); return d; }
        private TextView label(String text,int sp,int color) { TextView v=new TextView(getContext()); v.setText(text); v.setTextSize(sp); v.setTextColor(color); v.setIncludeFontPadding(false); return v; }
        /**
         * Filled buttons use white text (-1 is 0xFFFFFFFF) on the accent color, and plain buttons
         * use accent text on transparent. Minimum heights are cleared so the 44dp layout height
         * applies.
         */
        private View button(String text,boolean filled,Runnable action){android.widget.Button b=new android.widget.Button(getContext());b.setText(text);b.setAllCaps(false);b.setTextSize(14);b.setMinWidth(dp(52));b.setMinimumWidth(dp(52));b.setMinimumHeight(0);b.setMinHeight(0);b.setTextColor(filled?-1:palette.accent);b.setPadding(dp(10),0,dp(10),0);b.setBackground(shape(filled?palette.accent:0,12));b.setStateListAnimator(null);b.setOnClickListener(v->action.run());return b;}
        /**
         * The listener is tied to attachment so a removed overlay stops tracking; detach removes
         * it only while the observer is still alive.
         */
        @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); getViewTreeObserver().addOnPreDrawListener(this); }
        @Override protected void onDetachedFromWindow() { if (getViewTreeObserver().isAlive()) getViewTreeObserver().removeOnPreDrawListener(this); super.onDetachedFromWindow(); }
        /**
         * If the target is missing or detached, for example after the page rebuilt its rows, it is
         * looked up again by tag and scrolled into view. usable is the overlay height cut at the
         * bottom of the visible window frame, such as when the IME covers the screen: with the
         * overlay top at 100 and the frame bottom at 1300, usable is 1200. If that is 0 or less,
         * the full height is used.
         */
        @Override public boolean onPreDraw() {
            View now = target; if (now == null || !now.isAttachedToWindow()) { now = page.findViewWithTag(targetTag); target = now; if (now != null) reveal(now); }
            previousHole.set(hole); hole.setEmpty(); getLocationOnScreen(origin); getWindowVisibleDisplayFrame(windowRect);
            int usable = Math.min(getHeight(), windowRect.bottom - origin[1]); if (usable <= 0) usable = getHeight();
            // The hole is the target's visible part, capped at 90dp tall, moved into overlay
            // coordinates and grown by 3dp on each side. It is then clipped to the usable area and
            // emptied if nothing is left. Example at density 2: visible (0,0,300,400), target at
            // (20,500), overlay at (0,100) gives (0,0,300,180), then (20,400,320,580), then
            // (14,394,326,586).
            if (now != null && now.getLocalVisibleRect(visible)) { now.getLocationOnScreen(location); hole.set(visible); hole.bottom = Math.min(hole.bottom, hole.top + dp(90)); hole.offset(location[0] - origin[0], location[1] - origin[1]); hole.inset(-dp(3), -dp(3)); if (!hole.intersect(0, 0, getWidth(), usable)) hole.setEmpty(); }
            // The preview is cut out of the dim as well. When it starts more than 180dp down and
            // at or below the hole, usable stops at its top, so the card cannot cover it.
            if (preview != null && preview.getLocalVisibleRect(visible)) { preview.getLocationOnScreen(location); previewArea.set(visible); previewArea.offset(location[0] - origin[0], location[1] - origin[1]); if (previewArea.top > dp(180) && !hole.isEmpty() && previewArea.top >= hole.bottom) usable = Math.min(usable, (int)previewArea.top); } else previewArea.setEmpty();
            // Relayout and redraw happen only on change; returning true lets the frame draw.
            if (!hole.equals(previousHole) || usable != safeBottom) { safeBottom = usable; requestLayout(); invalidate(); } return true;
        }
        /**
         * Scrolls only the nearest ScrollView ancestor, moving the target's centre (height capped
         * at 90dp) to 50% of the scroll view's height, or 72% when a preview exists. Example at
         * density 1: child at window y 1500, scroll view at 200 and 1000 tall, child 120 tall
         * gives 1300 + 45 − 500 = 845 pixels.
         */
        private void reveal(View child) { ViewParent parent = child.getParent(); while (parent instanceof View value) { if (value instanceof ScrollView scroll) { child.getLocationInWindow(location); scroll.getLocationInWindow(origin); scroll.scrollBy(0, location[1]-origin[1] + Math.min(child.getHeight(), dp(90)) / 2 - Math.round(scroll.getHeight() * (preview == null ? .5f : .72f))); break; } parent = parent.getParent(); } }

        /**
         * The bubble is at most 348dp wide and leaves 12dp margins, with a minimum of 1px. Its
         * height is capped at the larger free band above or below the hole minus 32dp, and never
         * below 68dp. Example at density 1: width 360 gives 336; hole 100–200 with usable 800
         * gives max(100, 600) − 32 = 568.
         */
        @Override protected void onMeasure(int widthSpec,int heightSpec) {
            int width = MeasureSpec.getSize(widthSpec), height = MeasureSpec.getSize(heightSpec); setMeasuredDimension(width,height); int usable = safeBottom > 0 ? Math.min(safeBottom, height) : height; int upper = Math.round(hole.top), lower = usable - Math.round(hole.bottom);
            int bubbleWidth = Math.max(1, Math.min(dp(348), width - dp(24))); int boundedHeight = hole.isEmpty() ? usable : Math.max(upper, lower); bubble.measure(MeasureSpec.makeMeasureSpec(bubbleWidth,MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(Math.max(dp(68), boundedHeight-dp(32)), MeasureSpec.AT_MOST));
        }
        /**
         * The card is centred horizontally and placed 20dp from the hole. It goes above when a
         * preview exists and the space above fits the card plus 30dp, or when more room lies above
         * than below. It is then clamped to 4dp inside the usable area. arrowX follows the hole
         * centre but stays 12dp inside the card's edges.
         */
        @Override protected void onLayout(boolean changed,int left,int top,int right,int bottom) {
            int usable = safeBottom > 0 ? Math.min(safeBottom, getHeight()) : getHeight();
            int width=bubble.getMeasuredWidth(), height=bubble.getMeasuredHeight(); int x=(getWidth()-width)/2; boolean previewBelow = hole.top >= height + dp(30); showAbove = !hole.isEmpty() && (hasPreview && previewBelow || hole.top > usable - hole.bottom); int y=hole.isEmpty()?(usable-height)/2:showAbove?Math.round(hole.top)-height-dp(20):Math.round(hole.bottom)+dp(20); y=Math.max(dp(4),Math.min(usable-height-dp(4),y));
            if (glass.getMeasuredWidth() != width || glass.getMeasuredHeight() != height) glass.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            glass.layout(x,y,x+width,y+height); bubble.layout(x,y,x+width,y+height); arrowX=(int)Math.max(x+dp(12),Math.min(x+width-dp(12),hole.centerX()));
        }
        /**
         * The even-odd fill of the full rectangle plus the hole and preview shapes leaves both
         * uncovered, dimming the rest with a translucent dark color. An accent ring with 11dp
         * corners then outlines the hole.
         */
        @Override protected void onDraw(Canvas c) { path.reset(); path.setFillType(Path.FillType.EVEN_ODD); path.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW); if (!hole.isEmpty()) path.addRoundRect(hole, dp(11), dp(11), Path.Direction.CW); if (!previewArea.isEmpty()) path.addRect(previewArea, Path.Direction.CW); paint.setStyle(Paint.Style.FILL); paint.setColor(0x880D1320); c.drawPath(path,paint); if(hole.isEmpty())return; paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(2)); paint.setColor(palette.accent); c.drawRoundRect(hole,dp(11),dp(11),paint);
            // The arrow runs from the card edge at arrowX to 2dp outside the hole, with its tip
            // kept 4dp inside the hole's sides. tipDirection points the arrowhead's wings back
            // toward the card.
            float targetX = Math.max(hole.left+dp(4), Math.min(hole.right-dp(4), arrowX)), targetY = showAbove ? hole.top-dp(2) : hole.bottom+dp(2), bubbleEdge = showAbove ? bubble.getBottom() : bubble.getTop(), tipDirection = showAbove ? -dp(5) : dp(5);
            // On dark palettes a fixed light color keeps the arrow visible; otherwise it uses the
            // surface color.
            paint.setColor(palette.dark ? 0xFFE8F1FF : palette.surface); paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeJoin(Paint.Join.ROUND); c.drawLine(arrowX, bubbleEdge, targetX, targetY, paint);
            // Draws the arrowhead as two 4dp strokes meeting at the tip, reusing the same path and
            // stroke paint.
            path.reset(); path.moveTo(targetX-dp(4), targetY+tipDirection); path.lineTo(targetX, targetY); path.lineTo(targetX+dp(4), targetY+tipDirection); c.drawPath(path,paint);
        }
        // 按下落在高亮区域内时，整段手势交给下层页面。
        @Override public boolean dispatchTouchEvent(MotionEvent event){ if(event.getActionMasked()==MotionEvent.ACTION_DOWN)through=hole.contains(event.getX(),event.getY()); if(through)return false; super.dispatchTouchEvent(event); return true; }
    }
}
