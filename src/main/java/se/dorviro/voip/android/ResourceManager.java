/*
 * Holds integer Android resource identifiers as compile-time constants, grouped under an inner
 * class R into nested classes named after resource types (drawable, layout, xml, string, id, attr,
 * color). A caller can write ResourceManager.R.layout.dialer in the same form as a generated R
 * reference. Every value is a literal, and nothing here checks it against the packaged resources,
 * so a stale value still compiles. The class declares no methods and no mutable fields.
 */
package se.dorviro.voip.android;

public final class ResourceManager {

	/**
	 * All fields below are static final int with constant initializers, so javac copies each value
	 * into every class that reads it. After a literal here is edited, each class using it must be
	 * recompiled, or it keeps the old number; for example, ResourceManager.R.drawable.icon
	 * compiles to the literal 0x7f02002e at its use site.
	 */
	public static final class R {
		/**
		 * Identifiers for image resources. Changing a value points the name at a different
		 * resource, and renaming a field breaks every reader of that field. Values are not in
		 * declaration order: keypad_sip_button_up is declared before keypad_sip_button_down yet
		 * holds the larger value.
		 */
		public static final class drawable {
			public static final int icon=0x7f02002e;
			public static final int splash=0x7f020056;
			public static final int tab_recents=0x7f02005a;
			public static final int tab_dial=0x7f020058;
			public static final int tab_contacts=0x7f020057;
			public static final int tab_more=0x7f020059;
			public static final int call_direction_incoming_missed=0x7f020000;
			public static final int call_direction_incoming_ok=0x7f020001;
			public static final int call_direction_outgoing=0x7f020002;
			public static final int notification_online=0x7f020055;
			public static final int notification_offline=0x7f020054;
			public static final int list_row_background=0x7f020053;
			public static final int call_view_background=0x7f020003;
			/**
			 * Many images come in sets that share a stem, such as keypad_sip_button with _up and
			 * _down variants. Each variant has its own value, so exchanging the literals of two
			 * variants swaps which resource a lookup by name returns.
			 */
			public static final int keypad_sip_button=0x7f02004d;
			public static final int keypad_sip_button_up=0x7f02004f;
			public static final int keypad_sip_button_down=0x7f02004e;
			public static final int in_call_menu_keypad=0x7f020034;
			public static final int in_call_menu_mute=0x7f020035;
			public static final int in_call_menu_speaker=0x7f020036;
			public static final int in_call_keypad_down=0x7f020032;
			public static final int in_call_keypad_up=0x7f020033;
			public static final int in_call_mute_down=0x7f020037;
			public static final int in_call_mute_up=0x7f020038;
			public static final int in_call_speaker_down=0x7f020039;
			public static final int in_call_speaker_up=0x7f02003a;
			public static final int in_call_end=0x7f02002f;
			public static final int in_call_end_down=0x7f020030;
			public static final int in_call_end_up=0x7f020031;
			public static final int incoming_answer=0x7f02003b;
			public static final int incoming_answer_down=0x7f02003c;
			public static final int incoming_answer_up=0x7f02003d;
			public static final int incoming_end=0x7f02003e;
			public static final int incoming_end_down=0x7f02003f;
			public static final int incoming_end_up=0x7f020040;
			public static final int keypad_call_button=0x7f020041;
			public static final int keypad_call_button_up=0x7f020043;
			public static final int keypad_call_button_down=0x7f020042;
			public static final int keypad_number_area=0x7f020047;
			public static final int keypad_number_area_offline=0x7f020048;
			public static final int keypad_number_area_online=0x7f020049;
			public static final int keypad_number_button=0x7f02004a;
			public static final int keypad_number_button_down=0x7f02004b;
			public static final int keypad_number_button_up=0x7f02004c;
			public static final int keypad_tool_button=0x7f020050;
			public static final int keypad_tool_button_up=0x7f020052;
			public static final int keypad_tool_button_down=0x7f020051;
			public static final int keypad_erease_icon_down=0x7f020045;
			public static final int keypad_erease_icon_up=0x7f020046;
			public static final int keypad_erease_button=0x7f020044;
			public static final int dtmf_end_down=0x7f02001b;
			public static final int dtmf_end_up=0x7f02001c;
			public static final int dtmf_end_button=0x7f02001a;
			public static final int dtmf_hide_down=0x7f02001e;
			public static final int dtmf_hide_up=0x7f02001f;
			public static final int dtmf_hide_button=0x7f02001d;
			/**
			 * Digit pairs run here from 9 down to 0, with bracket and star pairs among them;
			 * fields are read only by name, so this order has no effect.
			 */
			public static final int dtmf_9_down=0x7f020016;
			public static final int dtmf_9_up=0x7f020017;
			public static final int dtmf_bracket_down=0x7f020018;
			public static final int dtmf_bracket_up=0x7f020019;
			public static final int dtmf_8_down=0x7f020014;
			public static final int dtmf_8_up=0x7f020015;
			public static final int dtmf_7_down=0x7f020012;
			public static final int dtmf_7_up=0x7f020013;
			public static final int dtmf_6_down=0x7f020010;
			public static final int dtmf_6_up=0x7f020011;
			public static final int dtmf_5_down=0x7f02000e;
			public static final int dtmf_5_up=0x7f02000f;
			public static final int dtmf_4_down=0x7f02000c;
			public static final int dtmf_4_up=0x7f02000d;
			public static final int dtmf_3_down=0x7f02000a;
			public static final int dtmf_3_up=0x7f02000b;
			public static final int dtmf_2_down=0x7f020008;
			public static final int dtmf_2_up=0x7f020009;
			public static final int dtmf_1_down=0x7f020006;
			public static final int dtmf_1_up=0x7f020007;
			public static final int dtmf_star_down=0x7f02002c;
			public static final int dtmf_star_up=0x7f02002d;
			public static final int dtmf_0_down=0x7f020004;
			public static final int dtmf_0_up=0x7f020005;
			/**
			 * A second digit set with one field per key 0 to 9, plus pound and star; each value
			 * differs from the dtmf_N_down and dtmf_N_up values above, so picking the wrong set
			 * yields a different resource.
			 */
			public static final int dtmf_num_0=0x7f020020;
			public static final int dtmf_num_1=0x7f020021;
			public static final int dtmf_num_2=0x7f020022;
			public static final int dtmf_num_3=0x7f020023;
			public static final int dtmf_num_4=0x7f020024;
			public static final int dtmf_num_5=0x7f020025;
			public static final int dtmf_num_6=0x7f020026;
			public static final int dtmf_num_7=0x7f020027;
			public static final int dtmf_num_8=0x7f020028;
			public static final int dtmf_num_9=0x7f020029;
			public static final int dtmf_num_pound=0x7f02002a;
			public static final int dtmf_num_star=0x7f02002b;
			}
		/**
		 * Identifiers for layouts. dtmf_bottom also appears in id with a different value, so the
		 * two fields are not interchangeable even though they share a name.
		 */
		public static final class layout {
			public static final int address_book_row=0x7f030000;
			public static final int call_view=0x7f030001;
			public static final int call_view_dtmf=0x7f030002;
			public static final int call_view_incoming=0x7f030003;
			public static final int call_view_menu=0x7f030004;
			public static final int contact_picker=0x7f030005;
			public static final int dialer=0x7f030006;
			public static final int dialpad=0x7f030007;
			public static final int dtmf_bottom=0x7f030008;
			public static final int in_call_bottom=0x7f030009;
			public static final int in_call_menu=0x7f03000a;
			public static final int incoming_bottom=0x7f03000b;
			public static final int link_handler=0x7f03000c;
			public static final int main_view=0x7f03000d;
			public static final int ongoing_call_notification=0x7f03000e;
			public static final int recents_row=0x7f03000f;
			public static final int splash_view=0x7f030010;
			public static final int web_view=0x7f030011;
			}
		/**
		 * A single entry, preferences.
		 */
		public static final class xml {
			public static final int preferences=0x7f040000;
			}
		/**
		 * Identifiers for text resources. regclick is declared before regpref but holds the larger
		 * value, another case where declaration order and value order differ.
		 */
		public static final class string {
			public static final int app_name=0x7f060000;
			public static final int pstn_name=0x7f060001;
			public static final int sip_name=0x7f060002;
			public static final int sip_service_name=0x7f060003;
			public static final int reg=0x7f060004;
			public static final int regclick=0x7f060006;
			public static final int regpref=0x7f060005;
			public static final int regfailed=0x7f060007;
			public static final int online=0x7f060008;
			public static final int auto_enabled=0x7f060009;
			public static final int auto_disabled=0x7f06000a;
			public static final int hint=0x7f06000b;
			public static final int empty=0x7f06000c;
			public static final int notfast=0x7f06000d;
			public static final int dialog_default=0x7f06000e;
			public static final int yes=0x7f06000f;
			public static final int no=0x7f060010;
			public static final int dontask=0x7f060011;
			public static final int settings_line=0x7f060012;
			public static final int unknown=0x7f060013;
			public static final int ongoing=0x7f060014;
			public static final int onHold=0x7f060015;
			public static final int codecs=0x7f060016;
			public static final int codecs_summary=0x7f060017;
			public static final int codecs_move=0x7f060018;
			public static final int codecs_move_up=0x7f060019;
			public static final int codecs_move_down=0x7f06001a;
			public static final int menu_speaker=0x7f06001b;
			public static final int menu_exit=0x7f06001c;
			public static final int menu_mute=0x7f06001d;
			public static final int confirm_exit=0x7f06001e;
			public static final int unprovisioned_app=0x7f06001f;
			public static final int failed_load_web=0x7f060020;
			public static final int dialer_sip_button=0x7f060021;
			public static final int tab_recents=0x7f060022;
			public static final int tab_dialer=0x7f060023;
			public static final int tab_contacts=0x7f060024;
			public static final int tab_more=0x7f060025;
			/**
			 * Labels for phone number types, written in uppercase unlike the other names here;
			 * their values are consecutive from NUMBER_TYPE_ASSISTANT to NUMBER_TYPE_CUSTOM, in
			 * declaration order.
			 */
			public static final int NUMBER_TYPE_ASSISTANT=0x7f060026;
			public static final int NUMBER_TYPE_CAR=0x7f060027;
			public static final int NUMBER_TYPE_CALLBACK=0x7f060028;
			public static final int NUMBER_TYPE_COMPANY_MAIN=0x7f060029;
			public static final int NUMBER_TYPE_FAX_HOME=0x7f06002a;
			public static final int NUMBER_TYPE_FAX_WORK=0x7f06002b;
			public static final int NUMBER_TYPE_HOME=0x7f06002c;
			public static final int NUMBER_TYPE_ISDN=0x7f06002d;
			public static final int NUMBER_TYPE_MAIN=0x7f06002e;
			public static final int NUMBER_TYPE_MMS=0x7f06002f;
			public static final int NUMBER_TYPE_MOBILE=0x7f060030;
			public static final int NUMBER_TYPE_OTHER=0x7f060031;
			public static final int NUMBER_TYPE_OTHER_FAX=0x7f060032;
			public static final int NUMBER_TYPE_PAGER=0x7f060033;
			public static final int NUMBER_TYPE_RADIO=0x7f060034;
			public static final int NUMBER_TYPE_TELEX=0x7f060035;
			public static final int NUMBER_TYPE_TTY_TDD=0x7f060036;
			public static final int NUMBER_TYPE_WORK=0x7f060037;
			public static final int NUMBER_TYPE_WORK_MOBILE=0x7f060038;
			public static final int NUMBER_TYPE_WORK_PAGER=0x7f060039;
			public static final int NUMBER_TYPE_CUSTOM=0x7f06003a;
			}
		/**
		 * Identifiers for views inside layouts. It has two digit sets: one to zero with star and
		 * pound, and keypad_one to keypad_pound with keypad_plus, keypad_call and keypad_erease.
		 * Their values differ, so one set cannot stand in for the other.
		 */
		public static final class id {
			public static final int star=0x7f080026;
			public static final int eight=0x7f080024;
			public static final int six=0x7f080022;
			public static final int seven=0x7f080023;
			public static final int three=0x7f08001f;
			public static final int two=0x7f08001e;
			public static final int one=0x7f08001d;
			public static final int four=0x7f080020;
			public static final int five=0x7f080021;
			public static final int nine=0x7f080025;
			public static final int zero=0x7f080027;
			public static final int pound=0x7f080028;
			public static final int contactFilter=0x7f080009;
			public static final int contactList=0x7f08000a;
			public static final int dialpad=0x7f08000b;
			public static final int keypad_one=0x7f08000e;
			public static final int keypad_two=0x7f08000f;
			public static final int keypad_three=0x7f080010;
			public static final int keypad_four=0x7f080011;
			public static final int keypad_five=0x7f080012;
			public static final int keypad_six=0x7f080013;
			public static final int keypad_seven=0x7f080014;
			public static final int keypad_eight=0x7f080015;
			public static final int keypad_nine=0x7f080016;
			public static final int keypad_star=0x7f080017;
			public static final int keypad_zero=0x7f080018;
			public static final int keypad_pound=0x7f080019;
			public static final int keypad_plus=0x7f08001a;
			public static final int keypad_call=0x7f08001b;
			public static final int keypad_erease=0x7f08001c;
			public static final int keypad_input_text_view=0x7f08000d;
			public static final int topStatusImageView=0x7f08000c;
			public static final int call_view_dtmf_main_laout=0x7f080008;
			public static final int call_view_main_layout=0x7f080001;
			public static final int nameTextView=0x7f080000;
			public static final int dtmf_bottom=0x7f080003;
			public static final int cv_top=0x7f080002;
			public static final int cv_top_text=0x7f080004;
			public static final int cv_top_duration=0x7f080005;
			public static final int cv_main=0x7f080006;
			public static final int cv_bottom=0x7f080007;
			public static final int cv_bottom_dtmf_end=0x7f080029;
			public static final int cv_bottom_dtmf_hide=0x7f08002a;
			public static final int cv_bottom_in_call_end=0x7f08002b;
			/**
			 * cv_bottom_incoming_answer is declared before cv_bottom_incoming_end but holds the
			 * larger value; as elsewhere, only the names matter to readers of these fields.
			 */
			public static final int cv_bottom_incoming_answer=0x7f080031;
			public static final int cv_bottom_incoming_end=0x7f080030;
			public static final int in_call_menu=0x7f08002c;
			public static final int in_call_menu_keypad=0x7f08002e;
			public static final int in_call_menu_mute=0x7f08002d;
			public static final int in_call_menu_speaker=0x7f08002f;
			public static final int main_frame=0x7f080032;
			public static final int mainTabViewLinearLayout=0x7f080033;
			/**
			 * This icon is a view identifier and differs from drawable.icon; the enclosing class
			 * in the reference decides which value is used.
			 */
			public static final int icon=0x7f080034;
			public static final int text1=0x7f080035;
			public static final int text2=0x7f080036;
			public static final int directionImageView=0x7f080037;
			public static final int callDurationTextView=0x7f080038;
			public static final int webView=0x7f080039;
			}
		/**
		 * Holds no constants, so a reference to any field of it fails to compile.
		 */
		public static final class attr {
			}
		/**
		 * Identifiers for four colour resources.
		 */
		public static final class color {
			public static final int white=0x7f050000;
			public static final int black=0x7f050001;
			public static final int dialer_input=0x7f050002;
			public static final int title_color=0x7f050003;
			}
	}
}
