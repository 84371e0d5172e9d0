package com.alralia.picker;

public final class R {
    private R() {}

    public static final class dimen {
        public static final int activity_horizontal_margin = 0x7f04004b;
        public static final int activity_vertical_margin = 0x7f04004c;

        private dimen() {}
    }

    public static final class drawable {
        public static final int btn_black = 0x7f060054;
        public static final int btn_blue = 0x7f060055;
        public static final int btn_green = 0x7f060056;
        public static final int btn_orange = 0x7f060057;
        public static final int btn_pink = 0x7f060058;
        public static final int eye = 0x7f060059;
        public static final int ic_bluetooth = 0x7f06005a;
        public static final int ic_bullet = 0x7f06005b;
        public static final int ic_client = 0x7f06005c;
        public static final int ic_delete = 0x7f06005d;
        public static final int ic_download = 0x7f06005e;
        public static final int ic_edit = 0x7f06005f;
        public static final int ic_label = 0x7f060060;
        public static final int ic_label16 = 0x7f060061;
        public static final int ic_label16gr = 0x7f060062;
        public static final int ic_list = 0x7f060063;
        public static final int ic_ok = 0x7f060064;
        public static final int ic_oks = 0x7f060065;
        public static final int ic_okw = 0x7f060066;
        public static final int ic_work = 0x7f060067;
        public static final int noimage = 0x7f060068;
        public static final int white = 0x7f060077;

        private drawable() {}
    }

    public static final class id {
        public static final int action_Check = 0x7f07000b;
        public static final int action_Edit = 0x7f07000c;
        public static final int action_OtPallet = 0x7f07000d;
        public static final int action_Uncheck = 0x7f07000e;
        public static final int action_bluetooth = 0x7f070016;
        public static final int action_donerows = 0x7f07001a;
        public static final int action_load = 0x7f07001c;
        public static final int action_login = 0x7f07001d;
        public static final int action_lot = 0x7f07001e;
        public static final int action_update = 0x7f070025;
        public static final int btnGo = 0x7f07003b;
        public static final int btn_Login = 0x7f07003c;
        public static final int btn_Logout = 0x7f07003d;
        public static final int cb_BarcodeBeepError = 0x7f070040;
        public static final int cb_BarcodeBeepOk = 0x7f070041;
        public static final int cb_LoadLogos = 0x7f070042;
        public static final int et_Password = 0x7f070068;
        public static final int et_Quantity = 0x7f070069;
        public static final int et_Server = 0x7f07006a;
        public static final int et_UserName = 0x7f07006b;
        public static final int et_VendImgAdd = 0x7f07006c;
        public static final int group_download = 0x7f070078;
        public static final int img_Check = 0x7f070084;
        public static final int img_Marker = 0x7f070085;
        public static final int lt_Invoice = 0x7f070092;
        public static final int lv_Art = 0x7f070093;
        public static final int mydialog = 0x7f070098;
        public static final int mytoast = 0x7f070099;
        public static final int relativeLayout2 = 0x7f0700ae;
        public static final int textView = 0x7f0700e2;
        public static final int tv_Address = 0x7f0700ed;
        public static final int tv_ArtName = 0x7f0700ee;
        public static final int tv_Box = 0x7f0700ef;
        public static final int tv_Broj = 0x7f0700f0;
        public static final int tv_Count = 0x7f0700f1;
        public static final int tv_DataBaseAddress = 0x7f0700f2;
        public static final int tv_Info = 0x7f0700f3;
        public static final int tv_Inv = 0x7f0700f4;
        public static final int tv_KolBox = 0x7f0700f5;
        public static final int tv_KolBroj = 0x7f0700f6;
        public static final int tv_Lot = 0x7f0700f7;
        public static final int tv_LotId = 0x7f0700f8;
        public static final int tv_LotName = 0x7f0700f9;
        public static final int tv_Password = 0x7f0700fa;
        public static final int tv_Text = 0x7f0700fb;
        public static final int tv_User = 0x7f0700fc;
        public static final int tv_Znum = 0x7f0700fd;

        private id() {}
    }

    public static final class layout {
        public static final int activity_main = 0x7f09001c;
        public static final int art_list_row = 0x7f09001d;
        public static final int dialog_login = 0x7f09001e;
        public static final int input_dialog = 0x7f09001f;
        public static final int lot_list_row = 0x7f090020;
        public static final int mytoast = 0x7f090021;

        private layout() {}
    }

    public static final class menu {
        public static final int menu_main = 0x7f0a0000;

        private menu() {}
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f0b0000;

        private mipmap() {}
    }

    public static final class raw {
        public static final int beep_err = 0x7f0c0000;
        public static final int beep_ok = 0x7f0c0001;

        private raw() {}
    }

    public static final class string {
        public static final int action_settings = 0x7f0d0027;
        public static final int app_name = 0x7f0d0028;
        public static final int hello_world = 0x7f0d0029;

        private string() {}
    }

    public static final class style {
        public static final int AppTheme = 0x7f0e0005;

        private style() {}
    }
}
