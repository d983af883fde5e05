package ru.syritro;

public final class R {

    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int ic_launcher_background = 0x7f040004;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int badge_dialog_background = 0x7f060000;
        public static int ic_close = 0x7f060007;
        public static int ic_delete = 0x7f060008;
        public static int ic_edit = 0x7f060009;
        public static int ic_favorites = 0x7f06000a;
        public static int ic_launcher_foreground = 0x7f06000b;
        public static int ic_launcher_monochrome = 0x7f06000c;
        public static int ic_offline_delete = 0x7f06000d;
        public static int ic_offline_download = 0x7f06000e;
        public static int ic_offline_refresh = 0x7f06000f;
        public static int ic_place_charge = 0x7f060010;
        public static int ic_place_food = 0x7f060011;
        public static int ic_place_fuel = 0x7f060012;
        public static int ic_place_shop = 0x7f060013;
        public static int ic_place_town = 0x7f060014;
        public static int ic_route = 0x7f060015;
        public static int ic_settings = 0x7f060016;
    }

    public static final class id {
        private id() {
        }

        public static int refresh_places = 0x7f070046;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 0x7f0a0000;
    }

    public static final class string {
        private string() {
        }

        public static int about_system = 0x7f0b0000;
        public static int app_name = 0x7f0b0002;
        public static int card_charging = 0x7f0b000a;
        public static int card_food = 0x7f0b000b;
        public static int card_fuel = 0x7f0b000c;
        public static int card_settlement = 0x7f0b000d;
        public static int card_shop = 0x7f0b000e;
        public static int cards_brand_unknown = 0x7f0b000f;
        public static int cards_checking = 0x7f0b0010;
        public static int cards_data_incomplete = 0x7f0b0011;
        public static int cards_data_refreshing = 0x7f0b0012;
        public static int cards_detour = 0x7f0b0013;
        public static int cards_detour_setting = 0x7f0b0014;
        public static int cards_disabled = 0x7f0b0015;
        public static int cards_entry_unknown = 0x7f0b0016;
        public static int cards_error = 0x7f0b0017;
        public static int cards_hours = 0x7f0b0018;
        public static int cards_kilometers = 0x7f0b0019;
        public static int cards_loading = 0x7f0b001a;
        public static int cards_loading_remaining = 0x7f0b001b;
        public static int cards_metrics = 0x7f0b001c;
        public static int cards_minutes = 0x7f0b001d;
        public static int cards_name = 0x7f0b001e;
        public static int cards_no_name = 0x7f0b001f;
        public static int cards_not_found = 0x7f0b0020;
        public static int cards_off_route = 0x7f0b0021;
        public static int cards_on_route = 0x7f0b0022;
        public static int cards_partial_error = 0x7f0b0023;
        public static int cards_refresh = 0x7f0b0024;
        public static int cards_save = 0x7f0b0025;
        public static int cards_scope = 0x7f0b0026;
        public static int cards_select_route = 0x7f0b0027;
        public static int cards_settings = 0x7f0b0028;
        public static int cards_settings_title = 0x7f0b0029;
        public static int cards_settlement_no_detour = 0x7f0b002a;
        public static int cards_to_entry = 0x7f0b002b;
        public static int changelog_title = 0x7f0b002c;
        public static int clear_local_cache = 0x7f0b002d;
        public static int close = 0x7f0b002e;
        public static int favorites = 0x7f0b002f;
        public static int local_cache_clear_failed = 0x7f0b0030;
        public static int local_cache_cleared = 0x7f0b0031;
        public static int map_load_error = 0x7f0b0032;
        public static int map_loading = 0x7f0b0033;
        public static int map_loading_slow = 0x7f0b0034;
        public static int map_loading_timeout = 0x7f0b0035;
        public static int map_retry = 0x7f0b0036;
        public static int my_location = 0x7f0b003e;
        public static int package_server_default = 0x7f0b003f;
        public static int places_diagnostics = 0x7f0b0040;
        public static int route_recalculate_failed = 0x7f0b0041;
        public static int route_recalculating = 0x7f0b0042;
        public static int shared_trip = 0x7f0b0043;
        public static int stop_guidance = 0x7f0b0045;
        public static int system_version = 0x7f0b0046;
        public static int use_local_cache = 0x7f0b0047;
        public static int zoom_in = 0x7f0b0048;
        public static int zoom_out = 0x7f0b0049;
    }

    public static final class style {
        private style() {
        }

        public static int BadgeDialog = 0x7f0c0000;
    }
}
