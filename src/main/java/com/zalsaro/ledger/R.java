package com.zalsaro.ledger;

public final class R {
    private R() {}

    public static final class layout {
        private layout() {}

        public static int activity_main = 0x7f0b001e;
        public static int activity_edit = 0x7f0b001d;
        public static int activity_stats = 0x7f0b0020;
        public static int activity_cycles = 0x7f0b001c;
        public static int activity_mine = 0x7f0b001f;
        public static int item_day_head = 0x7f0b002a;
        public static int float_window = 0x7f0b0024;
        public static int dialog_edit = 0x7f0b0022;
        public static int item_rec = 0x7f0b002c;
        public static int dialog_menu = 0x7f0b0023;
        public static int frag_family = 0x7f0b0025;
        public static int frag_list = 0x7f0b0026;
        public static int frag_stat = 0x7f0b0027;
        public static int item_rank = 0x7f0b002b;
        public static int item_stat = 0x7f0b002d;
    }

    public static final class id {
        private id() {}

        public static int list = 0x7f080084;
        public static int btnSave = 0x7f080059;
        public static int tvDate = 0x7f0800e7;
        public static int tvAmt = 0x7f0800dc;
        public static int tvCat = 0x7f0800e2;
        public static int rowPaste = 0x7f0800a2;
        public static int etNote = 0x7f08006f;
        public static int etAmount = 0x7f08006e;
        public static int spCycle = 0x7f0800b8;
        public static int btnAdd = 0x7f08004b;
        public static int tvSync = 0x7f08010d;
        public static int tvRange = 0x7f080103;
        public static int btnDelete = 0x7f080053;
        public static int btnDMonth = 0x7f080052;
        public static int tvStatBal = 0x7f080108;
        public static int tvStatInc = 0x7f080109;
        public static int tvFamCode = 0x7f0800ef;
        public static int kb = 0x7f080081;
        public static int btn5 = 0x7f080047;
        public static int tvInc = 0x7f0800f9;
        public static int btn6 = 0x7f080048;
        public static int btn4 = 0x7f080046;
        public static int btn7 = 0x7f080049;
        public static int tvTitle = 0x7f080116;
        public static int tvIcon = 0x7f0800f8;
        public static int tvMonth = 0x7f0800fc;
        public static int btnCancel = 0x7f08004c;
        public static int btn3 = 0x7f080045;
        public static int pull = 0x7f080098;
        public static int btn8 = 0x7f08004a;
        public static int btnCreate = 0x7f08004e;
        public static int vBar = 0x7f080120;
        public static int btnInvite = 0x7f080056;
        public static int tvPanel = 0x7f080100;
        public static int tvFamRole = 0x7f0800f4;
        public static int tvCatPickTip = 0x7f0800e3;
        public static int bookRow = 0x7f080040;
        public static int tvAmount = 0x7f0800db;
        public static int btn1 = 0x7f080043;
        public static int box = 0x7f080042;
        public static int tvTabD = 0x7f08010f;
        public static int btnFamSync = 0x7f080055;
        public static int grid = 0x7f080076;
        public static int tabs = 0x7f0800c3;
        public static int tvTabExp = 0x7f080110;
        public static int btnCatPick = 0x7f08004d;
        public static int tvTabInc = 0x7f080111;
        public static int spCat = 0x7f0800b7;
        public static int btn2 = 0x7f080044;
        public static int listStats = 0x7f080087;
        public static int tvCrash = 0x7f0800e5;
        public static int tvDateFrom = 0x7f0800e8;
        public static int etTitle = 0x7f080070;
        public static int tvSum = 0x7f08010b;
        public static int tvUpdate = 0x7f080119;
        public static int btnD30 = 0x7f08004f;
        public static int emptyBox = 0x7f08006c;
        public static int btnFamExit = 0x7f080054;
        public static int tvVer = 0x7f08011b;
        public static int tvEmpty = 0x7f0800ec;
        public static int tvNet = 0x7f0800fe;
        public static int tvCount = 0x7f0800e4;
        public static int listCyc = 0x7f080085;
        public static int btnJoin = 0x7f080057;
        public static int tvSPersonal = 0x7f080107;
        public static int btnDClear = 0x7f080051;
        public static int rowDate = 0x7f0800a0;
        public static int tvLabel = 0x7f0800fa;
        public static int tvNote = 0x7f0800ff;
        public static int tvTabQ = 0x7f080113;
        public static int tvFamName = 0x7f0800f3;
        public static int tvFamily = 0x7f0800f6;
        public static int famBox = 0x7f080073;
        public static int rowBookS = 0x7f08009f;
        public static int tvDaySum = 0x7f0800eb;
        public static int tvDateTo = 0x7f0800e9;
        public static int tvRangeSum = 0x7f080104;
        public static int chart = 0x7f08005d;
        public static int tvBack = 0x7f0800de;
        public static int tvAvg = 0x7f0800dd;
        public static int rowTime = 0x7f0800a3;
        public static int tvCycSum = 0x7f0800e6;
        public static int memBox = 0x7f080089;
        public static int rowAi = 0x7f08009d;
        public static int tvFloat = 0x7f0800f7;
        public static int tvTabM = 0x7f080112;
        public static int tvDay = 0x7f0800ea;
        public static int rankBox = 0x7f08009a;
        public static int tvPct = 0x7f080101;
        public static int tvTabY = 0x7f080114;
        public static int tvPeriod = 0x7f080102;
        public static int tvTime = 0x7f080115;
        public static int tvSFamily = 0x7f080106;
        public static int tvExport = 0x7f0800ee;
        public static int tvBookFamily = 0x7f0800e0;
        public static int tvTabC = 0x7f08010e;
        public static int tvTotal = 0x7f080118;
        public static int tvFamCount = 0x7f0800f0;
        public static int tvFamInc = 0x7f0800f2;
        public static int tvSummary = 0x7f08010c;
        public static int tvBal = 0x7f0800df;
        public static int tvBookPersonal = 0x7f0800e1;
        public static int rowBook = 0x7f08009e;
        public static int tvRankTitle = 0x7f080105;
        public static int tvExp = 0x7f0800ed;
        public static int btnD7 = 0x7f080050;
        public static int btnMine = 0x7f080058;
        public static int btnSync = 0x7f08005a;
        public static int rowDateRange = 0x7f0800a1;
        public static int tabRow = 0x7f0800c2;
        public static int tvFamExp = 0x7f0800f1;
        public static int tvFamTip = 0x7f0800f5;
        public static int tvMenuInfo = 0x7f0800fb;
        public static int tvName = 0x7f0800fd;
        public static int tvStatMom = 0x7f08010a;
        public static int tvToday = 0x7f080117;
        public static int tvVal = 0x7f08011a;
    }

    public static final class dimen {
        private dimen() {}
        public static int t_micro = 0x7f060085;
        public static int t_sm = 0x7f060086;
        public static int sp_7 = 0x7f06007f;
        public static int t_amount = 0x7f060080;
        public static int row_min_h = 0x7f060078;
        public static int card_pad_h = 0x7f060051;
        public static int sp_1 = 0x7f060079;
        public static int h_icon = 0x7f06005d;
        public static int sp_3 = 0x7f06007b;
        public static int t_h2 = 0x7f060084;
        public static int sp_6 = 0x7f06007e;
        public static int t_title = 0x7f060087;
        public static int r_icon = 0x7f060077;
        public static int page_pad = 0x7f060074;
        public static int sp_2 = 0x7f06007a;
        public static int t_body = 0x7f060081;
        public static int sp_5 = 0x7f06007d;
        public static int r_card = 0x7f060075;
        public static int t_display = 0x7f060083;
        public static int sp_4 = 0x7f06007c;
        public static int r_control = 0x7f060076;
        public static int t_caption = 0x7f060082;
        public static int card_pad_v = 0x7f060052;
        public static int h_button = 0x7f06005c;
    }

    public static final class drawable {
        private drawable() {}

        public static int bg_key = 0x7f07005b;
        public static int bg_badge = 0x7f07004f;
        public static int bg_book_off = 0x7f070050;
        public static int bg_book_on = 0x7f070051;
        public static int bg_btn_primary = 0x7f070052;
        public static int bg_btn_secondary = 0x7f070053;
        public static int bg_card = 0x7f070054;
        public static int bg_card_main = 0x7f070055;
        public static int bg_fab = 0x7f070056;
        public static int bg_fill = 0x7f070057;
        public static int bg_icon = 0x7f070058;
        public static int bg_icon_soft = 0x7f070059;
        public static int bg_input = 0x7f07005a;
        public static int bg_pill = 0x7f07005c;
        public static int bg_save = 0x7f07005d;
        public static int bg_save_inc = 0x7f07005e;
        public static int bg_stat_tab_off = 0x7f07005f;
        public static int bg_stat_tab_on = 0x7f070060;
        public static int bg_tab_off = 0x7f070061;
        public static int bg_tab_off_inc = 0x7f070062;
        public static int bg_tab_on = 0x7f070063;
        public static int bg_track = 0x7f070064;
        public static int ic_launcher_fg = 0x7f070073;
    }

    public static final class style {
        private style() {}

        public static int Theme_Book = 0x7f0e010a;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0001;
    }

    public static final class xml {
        private xml() {}

        public static int network_security_config = 0x7f100001;
        public static int file_paths = 0x7f100000;
    }

    public static final class color {
        private color() {}

        public static int accent = 0x7f050019;
        public static int txt3 = 0x7f05006c;
        public static int txt2 = 0x7f05006b;
        public static int canvas_soft = 0x7f05002e;
        public static int bg = 0x7f050022;
        public static int on_navy_mute = 0x7f050053;
        public static int mute = 0x7f05004d;
        public static int on_navy = 0x7f050052;
        public static int card = 0x7f05002f;
        public static int hairline = 0x7f050038;
        public static int icon_soft = 0x7f05003c;
        public static int navy = 0x7f05004f;
        public static int ink = 0x7f05003e;
        public static int ink_2 = 0x7f05003f;
        public static int canvas = 0x7f05002d;
        public static int hairline_strong = 0x7f050039;
        public static int income = 0x7f05003d;
        public static int line = 0x7f050040;
        public static int mute_2 = 0x7f05004e;
        public static int txt = 0x7f05006a;
    }
}
