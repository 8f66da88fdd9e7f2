package com.soldalia.ime;

/**
 * Manual resource identifiers matching the generated Android resource
 * identifiers.
 */
public final class R {
  private R() {
  }

  public static final class drawable {
    private drawable() {
    }

    public static int ic_keyboard = 2130837527;
    public static int ic_keyboard_clipboard = 2130837528;
    public static int settings_appearance = 2130837529;
    public static int settings_bottom = 2130837530;
    public static int settings_copy = 2130837531;
    public static int settings_diagnosis = 2130837532;
    public static int settings_disclosure = 2130837533;
    public static int settings_donate = 2130837534;
    public static int settings_edit = 2130837535;
    public static int settings_feedback = 2130837536;
    public static int settings_guide = 2130837537;
    public static int settings_keyboard = 2130837538;
    public static int settings_keys = 2130837539;
    public static int settings_language = 2130837540;
    public static int settings_learning = 2130837541;
    public static int settings_metric_hit = 2130837542;
    public static int settings_metric_nine = 2130837543;
    public static int settings_metric_rewrite = 2130837544;
    public static int settings_privacy = 2130837545;
    public static int settings_reorder = 2130837546;
    public static int settings_search = 2130837547;
    public static int settings_size = 2130837548;
    public static int settings_switches = 2130837549;
    public static int settings_system = 2130837550;
    public static int settings_test_input = 2130837551;
    public static int settings_type = 2130837552;
    public static int settings_update = 2130837553;
  }

  public static final class mipmap {
    private mipmap() {
    }

    public static int ic_launcher = 2131034112;
    public static int ic_launcher_background = 2131034113;
    public static int ic_launcher_foreground = 2131034114;
    public static int ic_launcher_round = 2131034115;
  }

  public static final class anim {
    private anim() {
    }

    public static int settings_push_in = 2130771970;
    public static int settings_push_out = 2130771971;
    public static int settings_pop_in = 2130771968;
    public static int settings_pop_out = 2130771969;
  }

  public static final class interpolator {
    private interpolator() {
    }

    public static int settings_page = 2130968576;
  }

  public static final class integer {
    private integer() {
    }

    public static int settings_page_duration = 2130903040;
  }

  public static final class string {
    private string() {
    }

    public static int keyboard_english = 2131099658;
    public static int keyboard_emoji = 2131099657;
    public static int keyboard_handwriting = 2131099659;
    public static int keyboard_ranked_name = 2131099660;
    public static int keyboard_simplified_nine = 2131099662;
    public static int keyboard_traditional_nine = 2131099665;
    public static int keyboard_simplified_full = 2131099661;
    public static int keyboard_traditional_full = 2131099664;
    public static int keyboard_traditional_zhuyin = 2131099666;
    public static int keyboard_double_pinyin = 2131099654;
    public static int keyboard_double_ziranma = 2131099656;
    public static int keyboard_double_jiajia = 2131099652;
    public static int keyboard_double_microsoft = 2131099653;
    public static int keyboard_double_sogou = 2131099655;
    public static int keyboard_double_abc = 2131099650;
    public static int keyboard_double_gb = 2131099651;
    public static int keyboard_stroke = 2131099663;
    public static int adaptive_backdrop_service_label = 2131099649;
    public static int adaptive_backdrop_accessibility_desc = 2131099648;
  }

  public static final class xml {
    private xml() {
    }

    public static int input_method = 2131165185;
    public static int registered_input_method = 2131165186;
    public static int adaptive_backdrop_service = 2131165184;
  }
}
