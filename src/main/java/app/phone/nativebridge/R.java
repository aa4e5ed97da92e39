package app.phone.nativebridge;

public final class R {
  private R() {}

  public static final class array {
    public static int phone_avatar_containers = 2130903046;

    public static int phone_avatar_inks = 2130903047;

    private array() {}
  }

  public static final class color {
    public static int phone_assistant = 2131100599;

    public static int phone_assistant_soft = 2131100600;

    public static int phone_avatar_blue_container = 2131100601;

    public static int phone_avatar_blue_ink = 2131100602;

    public static int phone_avatar_clay_container = 2131100603;

    public static int phone_avatar_clay_ink = 2131100604;

    public static int phone_avatar_lime_container = 2131100605;

    public static int phone_avatar_lime_ink = 2131100606;

    public static int phone_avatar_rose_container = 2131100607;

    public static int phone_avatar_rose_ink = 2131100608;

    public static int phone_avatar_sage_container = 2131100609;

    public static int phone_avatar_sage_ink = 2131100610;

    public static int phone_avatar_sand_container = 2131100611;

    public static int phone_avatar_sand_ink = 2131100612;

    public static int phone_avatar_teal_container = 2131100613;

    public static int phone_avatar_teal_ink = 2131100614;

    public static int phone_avatar_unknown_container = 2131100615;

    public static int phone_avatar_unknown_ink = 2131100616;

    public static int phone_avatar_violet_container = 2131100617;

    public static int phone_avatar_violet_ink = 2131100618;

    public static int phone_background = 2131100619;

    public static int phone_call_accept = 2131100620;

    public static int phone_call_end = 2131100621;

    public static int phone_cell = 2131100622;

    public static int phone_cell_secondary = 2131100623;

    public static int phone_contact_dark_cell = 2131100624;

    public static int phone_contact_dark_fill_secondary = 2131100625;

    public static int phone_contact_dark_grouped_background = 2131100626;

    public static int phone_contact_dark_label = 2131100627;

    public static int phone_contact_dark_label_secondary = 2131100628;

    public static int phone_contact_light_cell = 2131100629;

    public static int phone_contact_light_fill_secondary = 2131100630;

    public static int phone_contact_light_grouped_background = 2131100631;

    public static int phone_contact_light_label = 2131100632;

    public static int phone_contact_light_label_secondary = 2131100633;

    public static int phone_destructive = 2131100634;

    public static int phone_favourite = 2131100635;

    public static int phone_fill = 2131100636;

    public static int phone_fill_secondary = 2131100637;

    public static int phone_grouped_background = 2131100638;

    public static int phone_keypad = 2131100639;

    public static int phone_label = 2131100640;

    public static int phone_label_secondary = 2131100641;

    public static int phone_label_tertiary = 2131100642;

    public static int phone_line_other = 2131100643;

    public static int phone_line_personal = 2131100644;

    public static int phone_line_public = 2131100645;

    public static int phone_line_work = 2131100646;

    public static int phone_m3_error = 2131100647;

    public static int phone_m3_error_container = 2131100648;

    public static int phone_m3_inverse_on_surface = 2131100649;

    public static int phone_m3_inverse_primary = 2131100650;

    public static int phone_m3_inverse_surface = 2131100651;

    public static int phone_m3_on_error = 2131100652;

    public static int phone_m3_on_error_container = 2131100653;

    public static int phone_m3_on_primary = 2131100654;

    public static int phone_m3_on_primary_container = 2131100655;

    public static int phone_m3_on_primary_fixed = 2131100656;

    public static int phone_m3_on_primary_fixed_variant = 2131100657;

    public static int phone_m3_on_secondary = 2131100658;

    public static int phone_m3_on_secondary_container = 2131100659;

    public static int phone_m3_on_secondary_fixed = 2131100660;

    public static int phone_m3_on_secondary_fixed_variant = 2131100661;

    public static int phone_m3_on_surface = 2131100662;

    public static int phone_m3_on_surface_variant = 2131100663;

    public static int phone_m3_on_tertiary = 2131100664;

    public static int phone_m3_on_tertiary_container = 2131100665;

    public static int phone_m3_on_tertiary_fixed = 2131100666;

    public static int phone_m3_on_tertiary_fixed_variant = 2131100667;

    public static int phone_m3_outline = 2131100668;

    public static int phone_m3_outline_variant = 2131100669;

    public static int phone_m3_primary = 2131100670;

    public static int phone_m3_primary_container = 2131100671;

    public static int phone_m3_primary_fixed = 2131100672;

    public static int phone_m3_primary_fixed_dim = 2131100673;

    public static int phone_m3_secondary = 2131100674;

    public static int phone_m3_secondary_container = 2131100675;

    public static int phone_m3_secondary_fixed = 2131100676;

    public static int phone_m3_secondary_fixed_dim = 2131100677;

    public static int phone_m3_surface = 2131100678;

    public static int phone_m3_surface_bright = 2131100679;

    public static int phone_m3_surface_container = 2131100680;

    public static int phone_m3_surface_container_high = 2131100681;

    public static int phone_m3_surface_container_highest = 2131100682;

    public static int phone_m3_surface_container_low = 2131100683;

    public static int phone_m3_surface_container_lowest = 2131100684;

    public static int phone_m3_surface_dim = 2131100685;

    public static int phone_m3_surface_variant = 2131100686;

    public static int phone_m3_tertiary = 2131100687;

    public static int phone_m3_tertiary_container = 2131100688;

    public static int phone_m3_tertiary_fixed = 2131100689;

    public static int phone_m3_tertiary_fixed_dim = 2131100690;

    public static int phone_on_assistant_soft = 2131100691;

    public static int phone_on_call_accept = 2131100692;

    public static int phone_on_call_end = 2131100693;

    public static int phone_on_destructive = 2131100694;

    public static int phone_on_them = 2131100695;

    public static int phone_on_tint = 2131100696;

    public static int phone_on_tint_text = 2131100697;

    public static int phone_on_tonal = 2131100698;

    public static int phone_on_you = 2131100699;

    public static int phone_on_you_soft = 2131100700;

    public static int phone_scrim = 2131100701;

    public static int phone_separator = 2131100702;

    public static int phone_success = 2131100703;

    public static int phone_them = 2131100704;

    public static int phone_tint = 2131100705;

    public static int phone_tint_text = 2131100706;

    public static int phone_tonal = 2131100707;

    public static int phone_warning = 2131100708;

    public static int phone_warning_soft = 2131100709;

    public static int phone_you = 2131100710;

    public static int phone_you_soft = 2131100711;

    private color() {}
  }

  public static final class drawable {
    public static int ms_call = 2131231197;

    public static int ms_call_end = 2131231198;

    public static int ms_check = 2131231199;

    public static int ms_chevron_right = 2131231200;

    public static int ms_close = 2131231201;

    public static int ms_download = 2131231202;

    public static int ms_error = 2131231203;

    public static int ms_flag = 2131231204;

    public static int ms_flight = 2131231205;

    public static int ms_graphic_eq = 2131231206;

    public static int ms_group = 2131231207;

    public static int ms_hearing = 2131231208;

    public static int ms_home = 2131231209;

    public static int ms_merge = 2131231210;

    public static int ms_more_vert = 2131231211;

    public static int ms_person = 2131231212;

    public static int ms_person_add = 2131231213;

    public static int ms_quickreply = 2131231214;

    public static int ms_search = 2131231215;

    public static int ms_shopping_bag = 2131231216;

    public static int ms_sim_card = 2131231217;

    public static int ms_star = 2131231218;

    public static int ms_star_filled = 2131231219;

    public static int ms_work = 2131231220;

    private drawable() {}
  }

  public static final class style {
    public static int PhoneRingingTheme = 2131951986;

    private style() {}
  }
}
