/*
 * Holds fixed integer resource identifiers, grouped by resource kind into nested static classes,
 * so library code can refer to attributes, drawables, colors, dimensions, view ids, layouts and
 * strings through ResourceIds. Styleable ties the rest together: each of its int arrays lists Attr
 * ids, and its index constants give each attribute's position in that array, so a lookup reads an
 * attribute by indexing into the array it was obtained for. Every member is a static final
 * constant set from a literal, so its value is copied into the code that uses it, and changing a
 * value means recompiling that code. Nothing here checks the values against the packaged
 * resources, and the class keeps no state and needs no call order.
 */
package com.serenegiant.res;

/**
 * Callers reach entries by two-level names such as ResourceIds.Attr.frame_type. Because each int
 * is a constant expression, it can also serve as a case label in a switch.
 */
public final class ResourceIds {
	/**
	 * Pairs attribute-id arrays with index constants. The rule to keep when editing is that a
	 * constant named X_y must equal the position of Attr.y in array X. Otherwise a read by that
	 * index would return a different attribute's value.
	 */
	public static final class Styleable {
		/**
		 * Attribute declarations.
		 */
		public static final int FrameView_frame_type   = 0;
		/**
		 * For example, FrameView_frame_width = 1 selects the second entry of the FrameView array,
		 * which is Attr.frame_width.
		 */
		public static final int FrameView_frame_width  = 1;
		public static final int FrameView_frame_color  = 2;
		public static final int FrameView_scale_type   = 3;
		public static final int FrameView_scale_width  = 4;
		public static final int FrameView_scale_color  = 5;
		/**
		 * Inserting a new attribute in the middle of FrameView shifts every later position, so all
		 * the index constants after it must be renumbered together with the array.
		 */
		public static final int FrameView_scale_rotation =6;
		public static final int FrameView_scale_scale  = 7;
		public static final int FrameView_tick_color   = 8;
		/**
		 * Nine entries, in the same order as the indices 0 to 8 above, so the array length is 9
		 * and 8 is the last valid index.
		 */
		public static final int[] FrameView = new int[] {
			Attr.frame_type,
			Attr.frame_width,
			Attr.frame_color,
			Attr.scale_type,
			Attr.scale_width,
			Attr.scale_color,
			Attr.scale_rotation,
			Attr.scale_scale,
			Attr.tick_color,
		};

		/**
		 * The ItemPicker indices run 0 to 9 over the ten entries of the ItemPicker array: first
		 * the increment and decrement images, then three backgrounds, then the min, max, current,
		 * speed and displayed values.
		 */
		public static final int ItemPicker_ItemPickerIncrementSrc			= 0;
		public static final int ItemPicker_ItemPickerDecrementSrc			= 1;
		public static final int ItemPicker_ItemPickerIncrementBackground	= 2;
		public static final int ItemPicker_ItemPickerDecrementBackground	= 3;
		public static final int ItemPicker_ItemPickerEditTextBackground		= 4;
		public static final int ItemPicker_ItemPickerMinItemValue			= 5;
		public static final int ItemPicker_ItemPickerMaxItemValue			= 6;
		public static final int ItemPicker_ItemPickerCurrentItemValue		= 7;
		/**
		 * ItemPickerSpeed = 8 points at the ninth array entry, Attr.ItemPickerSpeed.
		 * ItemPickerDisplayedValue = 9 is the last valid index, one less than the array length of
		 * 10.
		 */
		public static final int ItemPicker_ItemPickerSpeed					= 8;
		public static final int ItemPicker_ItemPickerDisplayedValue			= 9;
		/**
		 * Ten Attr ids in ascending numeric order, the same order as the index constants above.
		 * Keeping both orders in step when adding an entry keeps each index matched to its
		 * attribute.
		 */
		public static final int[] ItemPicker = new int[] {
			Attr.ItemPickerIncrementSrc,
			Attr.ItemPickerDecrementSrc,
			Attr.ItemPickerIncrementBackground,
			Attr.ItemPickerDecrementBackground,
			Attr.ItemPickerEditTextBackground,
			Attr.ItemPickerMinItemValue,
			Attr.ItemPickerMaxItemValue,
			Attr.ItemPickerCurrentItemValue,
			Attr.ItemPickerSpeed,
			Attr.ItemPickerDisplayedValue,
		};

		/**
		 * Indices 0 to 7 cover eight attributes: min, max and default values first, then the
		 * layout and view-id attributes, then scale_value and value_format.
		 */
		public static final int SeekBarPreference_min_value = 0;
		public static final int SeekBarPreference_max_value = 1;
		public static final int SeekBarPreference_default_value = 2;
		public static final int SeekBarPreference_seekbar_layout = 3;
		/**
		 * seekbar_id and seekbar_label_id are attribute positions 4 and 5. They are separate
		 * constants from Id.seekbar and Id.seekbar_value_label below, which have values of their
		 * own.
		 */
		public static final int SeekBarPreference_seekbar_id = 4;
		public static final int SeekBarPreference_seekbar_label_id = 5;
		public static final int SeekBarPreference_scale_value = 6;
		public static final int SeekBarPreference_value_format = 7;
		/**
		 * Eight entries. Unlike the other arrays there is no trailing comma after the last one,
		 * but Java accepts both forms and the length stays 8.
		 */
		public static final int[] SeekBarPreference = new int[] {
			Attr.min_value,
			Attr.max_value,
			Attr.default_value,
			Attr.seekbar_layout,
			Attr.seekbar_id,
			Attr.seekbar_label_id,
			Attr.scale_value,
			Attr.value_format
		};

		/**
		 * TimePicker has a single attribute, so its only valid index is 0 and its array length is
		 * 1.
		 */
		public static final int TimePicker_TimePickerDefaultValue = 0;
		public static final int[] TimePicker = new int[] {
			Attr.TimePickerDefaultValue,
		};
	}

	/**
	 * Attribute ids placed in the Styleable arrays. Each block here is a run of consecutive values
	 * in the same order as its array. For example, frame_type 2130772135 through tick_color
	 * 2130772143 gives nine ids for the nine FrameView entries.
	 */
	public static final class Attr {
		public static final int frame_type   = 2130772135;
		public static final int frame_width  = 2130772136;
		public static final int frame_color  = 2130772137;
		public static final int scale_type   = 2130772138;
		public static final int scale_width  = 2130772139;
		public static final int scale_color  = 2130772140;
		public static final int scale_rotation =2130772141;
		public static final int scale_scale  = 2130772142;
		public static final int tick_color   = 2130772143;

		/**
		 * The ItemPicker run is 2130772146 to 2130772155, ten consecutive ids. The values
		 * 2130772144 and 2130772145, between this run and tick_color, are not used by this class.
		 */
		public static final int ItemPickerIncrementSrc			= 2130772146;
		public static final int ItemPickerDecrementSrc			= 2130772147;
		public static final int ItemPickerIncrementBackground	= 2130772148;
		public static final int ItemPickerDecrementBackground	= 2130772149;
		public static final int ItemPickerEditTextBackground	= 2130772150;
		public static final int ItemPickerMinItemValue			= 2130772151;
		public static final int ItemPickerMaxItemValue			= 2130772152;
		public static final int ItemPickerCurrentItemValue		= 2130772153;
		public static final int ItemPickerSpeed					= 2130772154;
		public static final int ItemPickerDisplayedValue		= 2130772155;

		/**
		 * min_value through value_format occupy 2130772188 to 2130772195. These names carry no
		 * prefix, so scale_value here is a different constant from scale_type or scale_scale in
		 * the FrameView block.
		 */
		public static final int min_value = 2130772188;
		public static final int max_value = 2130772189;
		public static final int default_value = 2130772190;
		public static final int seekbar_layout = 2130772191;
		public static final int seekbar_id = 2130772192;
		public static final int seekbar_label_id = 2130772193;
		public static final int scale_value = 2130772194;
		public static final int value_format = 2130772195;

		/**
		 * The only TimePicker attribute, and the single entry of the Styleable TimePicker array.
		 */
		public static final int TimePickerDefaultValue = 2130772206;
	}

	/**
	 * Declaration order does not follow value order here: ic_increment is 2130903060 while
	 * ic_decrement is 2130903051. So no id can be inferred from its position, and each must be
	 * read by name.
	 */
	public static final class Drawable {
		/**
		 * Drawable/Icon
		 */
		public static final int ic_increment = 2130903060;
		public static final int ic_decrement = 2130903051;
		public static final int ic_drawer = 2130903052;
		/**
		 * The seven ic_frame_ icons take the values 2130903053 to 2130903059. They are a different
		 * set from the frame-type ids in Id and the frame images in Image.
		 */
		public static final int ic_frame_frame = 2130903059;
		public static final int ic_frame_cross_quarter = 2130903058;
		public static final int ic_frame_cross = 2130903055;
		public static final int ic_frame_cross_circle = 2130903056;
		public static final int ic_frame_cross_circle2 = 2130903057;
		public static final int ic_frame_circle = 2130903053;
		public static final int ic_frame_circle_2 = 2130903054;
		public static final int ic_color_circle = 2130903050;
		public static final int ic_transparent = 2130903061;
		/**
		 * The shutter images come in default and pressed pairs, with the pressed id one above the
		 * default. For example, btn_shutter_default is 2130903044 and btn_shutter_pressed is
		 * 2130903045.
		 */
		public static final int btn_shutter_video_default = 2130903046;
		public static final int btn_shutter_video_pressed = 2130903047;
		public static final int btn_shutter_default = 2130903044;
		public static final int btn_shutter_pressed = 2130903045;
		public static final int btn_repeat_shutter_default = 2130903040;
		public static final int btn_repeat_shutter_pressed = 2130903041;
		public static final int btn_repeat_shutter_recording_holo = 2130903042;
		public static final int btn_repeat_shutter_recording_pressed_holo = 2130903043;
		public static final int btn_video_shutter_recording_holo = 2130903048;
		public static final int btn_video_shutter_recording_pressed_holo = 2130903049;
	}

	/**
	 * These values are separate from the icon ids in Drawable, so frame here and ic_frame_frame
	 * there are different constants with different values.
	 */
	public static final class Image {
		/**
		 * Drawable/Image
		 */
		public static final int frame = 2130837637;
		public static final int frame_cross = 2130837638;
		public static final int border = 2130837612;
		public static final int toggle_button_base = 2130837792;
		public static final int toggle = 2130837791;
		public static final int toggle_slide = 2130837793;
		public static final int recordingtime = 2130837789;
		public static final int btn_new_shutter = 2130837616;
		public static final int btn_new_shutter_video = 2130837617;
		/**
		 * btn_shutter_video_recording and btn_repeat_shutter_recording are single ids, unlike the
		 * default and pressed pairs kept in Drawable.
		 */
		public static final int btn_shutter_video_recording = 2130837623;
		public static final int btn_repeat_shutter_recording = 2130837622;
		public static final int quater_clear_rect = 2130837788;
		public static final int mask_circle = 2130837784;
		public static final int star = 2130837790;
	}

	/**
	 * Four slide entries, left and right, in and out, on the consecutive ids 2131034122 to
	 * 2131034125.
	 */
	public static final class Anim {
		// アニメーション
		public static final int slide_in_left = 2131034122;
		public static final int slide_in_right = 2131034123;
		public static final int slide_out_left = 2131034124;
		public static final int slide_out_right = 2131034125;
	}

	/**
	 * Card-flip entries for each side, in and out, on consecutive ids starting at 2131099648. They
	 * are held apart from Anim, and their values lie in a different range.
	 */
	public static final class Animator2 {
		public static final int card_flip_left_in = 2131099648;
		public static final int card_flip_left_out = 2131099649;
		public static final int card_flip_right_in = 2131099650;
		public static final int card_flip_right_out = 2131099651;
	}

	/**
	 * The block starts with a basic set of named colors, then the extended named set in
	 * alphabetical order. It ends with ids named after result text, result points, status text and
	 * a viewfinder.
	 */
	public static final class Color2 {
		/**
		 * Resource/Color
		 */
		public static final int TRANSPARENT = 2131624076;
		public static final int CLEAR = 2131623952;
		/**
		 * The QUATER_CLEAR and HALF_CLEAR groups each come in white, gray and black. The ids
		 * within a group are consecutive but run black, gray, white, for example HALF_CLEAR_BLACK
		 * 2131623990 up to HALF_CLEAR_WHITE 2131623992.
		 */
		public static final int QUATER_CLEAR_WHITE = 2131624055;
		public static final int QUATER_CLEAR_GRAY = 2131624054;
		public static final int QUATER_CLEAR_BLACK = 2131624053;
		public static final int HALF_CLEAR_WHITE = 2131623992;
		public static final int HALF_CLEAR_GRAY = 2131623991;
		public static final int HALF_CLEAR_BLACK = 2131623990;
		public static final int BLACK = 2131623943;
		public static final int SILVER = 2131624065;
		public static final int GRAY = 2131623987;
		public static final int WHITE = 2131624080;
		public static final int MAROON = 2131624020;
		public static final int RED = 2131624056;
		public static final int PURPLE = 2131624052;
		public static final int FUCHSIA = 2131623982;
		public static final int GREEN = 2131623988;
		public static final int LIME = 2131624016;
		public static final int OLIVE = 2131624037;
		public static final int YELLOW = 2131624082;
		public static final int NAVY = 2131624035;
		public static final int BLUE = 2131623945;
		public static final int TEAL = 2131624073;
		public static final int AQUA = 2131623938;
		/**
		 * From ALICEBLUE onward, the names and the ids are both in alphabetical order, skipping
		 * values already taken by the basic colors above. For example, BLUE 2131623945 sits
		 * between BLANCHEDALMOND 2131623944 and BLUEVIOLET 2131623946.
		 */
		public static final int ALICEBLUE = 2131623936;
		public static final int ANTIQUEWHITE = 2131623937;
		public static final int AQUAMARINE = 2131623939;
		public static final int AZURE = 2131623940;
		public static final int BEIGE = 2131623941;
		public static final int BISQUE = 2131623942;
		public static final int BLANCHEDALMOND = 2131623944;
		public static final int BLUEVIOLET = 2131623946;
		public static final int BROWN = 2131623947;
		public static final int BURLYWOOD = 2131623948;
		public static final int CADETBLUE = 2131623949;
		public static final int CHARTREUSE = 2131623950;
		public static final int CHOCOLATE = 2131623951;
		public static final int CORAL = 2131623953;
		public static final int CORNFLOWERBLUE = 2131623954;
		public static final int CORNSILK = 2131623955;
		public static final int CRIMSON = 2131623956;
		public static final int CYAN = 2131623957;
		public static final int DARKBLUE = 2131623958;
		public static final int DARKCYAN = 2131623959;
		public static final int DARKGOLDENROD = 2131623960;
		public static final int DARKGRAY = 2131623961;
		public static final int DARKGREEN = 2131623962;
		public static final int DARKKHAKI = 2131623963;
		public static final int DARKMAGENTA = 2131623964;
		public static final int DARKOLIVEGREEN = 2131623965;
		public static final int DARKORANGE = 2131623966;
		public static final int DARKORCHID = 2131623967;
		public static final int DARKRED = 2131623968;
		public static final int DARKSALMON = 2131623969;
		public static final int DARKSEAGREEN = 2131623970;
		public static final int DARKSLATEBLUE = 2131623971;
		public static final int DARKSLATEGRAY = 2131623972;
		public static final int DARKTURQUOISE = 2131623973;
		public static final int DARKVIOLET = 2131623974;
		public static final int DEEPPINK = 2131623975;
		public static final int DEEPSKYBLUE = 2131623976;
		public static final int DIMGRAY = 2131623977;
		public static final int DODGERBLUE = 2131623978;
		public static final int FIREBRICK = 2131623979;
		public static final int FLORALWHITE = 2131623980;
		public static final int FORESTGREEN = 2131623981;
		public static final int GAINSBORO = 2131623983;
		public static final int GHOSTWHITE = 2131623984;
		public static final int GOLD = 2131623985;
		public static final int GOLDENROD = 2131623986;
		public static final int GREENYELLOW = 2131623989;
		public static final int HONEYDEW = 2131623993;
		public static final int HOTPINK = 2131623994;
		public static final int INDIANRED = 2131623995;
		public static final int INDIGO = 2131623996;
		public static final int IVORY = 2131623997;
		public static final int KHAKI = 2131623998;
		public static final int LAVENDER = 2131623999;
		public static final int LAVENDERBLUSH = 2131624000;
		public static final int LAWNGREEN = 2131624001;
		public static final int LEMONCHIFFON = 2131624002;
		public static final int LIGHTBLUE = 2131624003;
		public static final int LIGHTCORAL = 2131624004;
		public static final int LIGHTCYAN = 2131624005;
		public static final int LIGHTGOLDENRODYELLOW = 2131624006;
		public static final int LIGHTGRAY = 2131624007;
		public static final int LIGHTGREEN = 2131624008;
		public static final int LIGHTPINK = 2131624009;
		public static final int LIGHTSALMON = 2131624010;
		public static final int LIGHTSEAGREEN = 2131624011;
		public static final int LIGHTSKYBLUE = 2131624012;
		public static final int LIGHTSLATEGRAY = 2131624013;
		public static final int LIGHTSTEELBLUE = 2131624014;
		public static final int LIGHTYELLOW = 2131624015;
		public static final int LIMEGREEN = 2131624017;
		public static final int LINEN = 2131624018;
		public static final int MAGENTA = 2131624019;
		public static final int MEDIUMAQUAMARINE = 2131624021;
		public static final int MEDIUMBLUE = 2131624022;
		public static final int MEDIUMORCHID = 2131624023;
		public static final int MEDIUMPURPLE = 2131624024;
		public static final int MEDIUMSEAGREEN = 2131624025;
		public static final int MEDIUMSLATEBLUE = 2131624026;
		public static final int MEDIUMSPRINGGREEN = 2131624027;
		public static final int MEDIUMTURQUOISE = 2131624028;
		public static final int MEDIUMVIOLETRED = 2131624029;
		public static final int MIDNIGHTBLUE = 2131624030;
		public static final int MINTCREAM = 2131624031;
		public static final int MISTYROSE = 2131624032;
		public static final int MOCCASIN = 2131624033;
		public static final int NAVAJOWHITE = 2131624034;
		public static final int OLDLACE = 2131624036;
		public static final int OLIVEDRAB = 2131624038;
		public static final int ORANGE = 2131624039;
		public static final int ORANGERED = 2131624040;
		public static final int ORCHID = 2131624041;
		public static final int PALEGOLDENROD = 2131624042;
		public static final int PALEGREEN = 2131624043;
		public static final int PALETURQUOISE = 2131624044;
		public static final int PALEVIOLETRED = 2131624045;
		public static final int PAPAYAWHIP = 2131624046;
		public static final int PEACHPUFF = 2131624047;
		public static final int PERU = 2131624048;
		public static final int PINK = 2131624049;
		public static final int PLUM = 2131624050;
		public static final int POWDERBLUE = 2131624051;
		public static final int ROSYBROWN = 2131624057;
		public static final int ROYALBLUE = 2131624058;
		public static final int SADDLEBROWN = 2131624059;
		public static final int SALMON = 2131624060;
		public static final int SANDYBROWN = 2131624061;
		public static final int SEAGREEN = 2131624062;
		public static final int SEASHELL = 2131624063;
		public static final int SIENNA = 2131624064;
		public static final int SKYBLUE = 2131624066;
		public static final int SLATEBLUE = 2131624067;
		public static final int SLATEGRAY = 2131624068;
		public static final int SNOW = 2131624069;
		public static final int SPRINGGREEN = 2131624070;
		public static final int STEELBLUE = 2131624071;
		public static final int TAN = 2131624072;
		public static final int THISTLE = 2131624074;
		public static final int TOMATO = 2131624075;
		public static final int TURQUOISE = 2131624077;
		public static final int VIOLET = 2131624078;
		public static final int WHEAT = 2131624079;
		public static final int WHITESMOKE = 2131624081;
		public static final int YELLOWGREEN = 2131624083;
		/**
		 * The last ten entries lie above all the named colors, from 2131624118 to 2131624181, with
		 * gaps between them.
		 */
		public static final int contents_text = 2131624118;
		public static final int encode_view = 2131624125;
		public static final int possible_result_points = 2131624150;
		public static final int result_minor_text = 2131624162;
		public static final int result_points = 2131624163;
		public static final int result_text = 2131624164;
		public static final int result_view = 2131624165;
		public static final int status_text = 2131624174;
		public static final int viewfinder_laser = 2131624180;
		public static final int viewfinder_mask = 2131624181;
	}

	/**
	 * The three scale-type entries are consecutive, 2131361808 to 2131361810. The color swatch and
	 * picker margin entries sit together in a separate range, 2131361865 to 2131361870.
	 */
	public static final class Dimen {
		public static final int scale_type_margin_top = 2131361808;
		public static final int scale_type_padding = 2131361809;
		public static final int text_sz_scale_type = 2131361810;
		public static final int color_swatch_large = 2131361867;
		public static final int color_swatch_margins_large = 2131361868;
		public static final int color_swatch_margins_small = 2131361869;
		public static final int color_swatch_small = 2131361870;
		public static final int color_picker_margin_horizontal = 2131361865;
		public static final int color_picker_margin_vertical = 2131361866;
		public static final int list_item_bluetooth_info_padding = 2131361881;
	}
	/**
	 * Inside ResourceIds, the simple name Integer refers to this class and hides
	 * java.lang.Integer. Any code added here that needs the library type must write it in full.
	 */
	public static final class Integer {
		public static final int card_flip_time_full = 2131492868;
		public static final int card_flip_time_half = 2131492869;
	}

	/**
	 * View ids. Several groups are consecutive: the eight color buttons take 2131689760 to
	 * 2131689767, and the scale radio group at 2131689769 is followed by its three radio buttons
	 * up to 2131689772.
	 */
	public static final class Id {
		public static final int color_select_button = 2131689768;
		public static final int color_picker_frame = 2131689605;
		public static final int color_picker = 2131689606;
		public static final int anim_listener = 2131689478;
		public static final int anim_type = 2131689479;
		public static final int icon = 2131689496;
		public static final int name = 2131689500;
		public static final int title = 2131689510;
		public static final int address = 2131689476;
		public static final int anim_duration = 2131689477;
		public static final int dummy_radiobutton = 2131689773;
		public static final int seekbar = 2131689503;
		public static final int seekbar_value_label = 2131689504;
		public static final int mediastorephotoadapter = 2131689499;
		/**
		 * The frame button ids and the frame_type ids below are two separate sets. The gap between
		 * them varies from pair to pair (frame 2131689753 vs 2131689540, cross_quarter 2131689755
		 * vs 2131689539), so no fixed offset turns one into the other.
		 */
		public static final int frame_frame_button = 2131689753;
		public static final int frame_cross_quarter_button = 2131689755;
		public static final int frame_cross_button = 2131689754;
		public static final int frame_cross_circle_button = 2131689758;
		public static final int frame_cross_circle2_button = 2131689759;
		public static final int frame_circle_button = 2131689756;
		public static final int frame_circle2_button = 2131689757;
		public static final int scale_type_radiogroup = 2131689769;
		public static final int scale_type_non_radiobutton = 2131689770;
		public static final int scale_type_inch_radiobutton = 2131689771;
		public static final int scale_type_mm_radiobutton = 2131689772;
		public static final int line_width_textview = 2131689774;
		public static final int line_width_seekbar = 2131689775;
		/**
		 * There are seven frame buttons above but eight frame types here. frame_type_none has no
		 * button counterpart, and frame_cross_button pairs by name with frame_type_cross_full.
		 */
		public static final int frame_type_none = 2131689541;
		public static final int frame_type_frame = 2131689540;
		public static final int frame_type_cross_quarter = 2131689539;
		public static final int frame_type_cross_full = 2131689538;
		public static final int frame_type_cross_circle = 2131689536;
		public static final int frame_type_cross_circle2 = 2131689537;
		public static final int frame_type_circle = 2131689534;
		public static final int frame_type_circle2 = 2131689535;
		/**
		 * scale_none, scale_inch and scale_mm are distinct from the scale_type radio button ids
		 * above, and no value is shared between the two sets.
		 */
		public static final int scale_none = 2131689544;
		public static final int scale_inch = 2131689542;
		public static final int scale_mm = 2131689543;
		public static final int color1_button = 2131689760;
		public static final int color2_button = 2131689761;
		public static final int color3_button = 2131689762;
		public static final int color4_button = 2131689763;
		public static final int color5_button = 2131689764;
		public static final int color6_button = 2131689765;
		public static final int color7_button = 2131689766;
		public static final int color8_button = 2131689767;
		/**
		 * increment and decrement here are view ids, distinct from the Drawable ids ic_increment
		 * and ic_decrement. decrement, input and increment take the consecutive values 2131689614
		 * to 2131689616.
		 */
		public static final int thumbnail = 2131689509;
		public static final int input = 2131689615;
		public static final int increment = 2131689616;
		public static final int decrement = 2131689614;
	}

	/**
	 * color_picker here and Id.color_picker are different constants in different holders, with
	 * values 2130968603 and 2131689606. The holder name must always be written out.
	 */
	public static final class Layout {
		public static final int view_frame_selector = 2130968661;
		public static final int color_picker = 2130968603;
		public static final int color_picker_dialog = 2130968604;
		public static final int item_picker = 2130968609;
		public static final int list_item_bluetooth_device_info = 2130968636;
	}

	/**
	 * Inside ResourceIds, the simple name String refers to this class and hides java.lang.String.
	 * Code added here that needs text values must write java.lang.String in full.
	 */
	public static final class String {
		public static final int scale_type_none = 2131230953;
		public static final int scale_type_inch = 2131230951;
		public static final int scale_type_mm = 2131230952;
		public static final int color_swatch_description = 2131230927;
		public static final int color_swatch_description_selected = 2131230928;

		/**
		 * The permission strings form a family per permission kind, built from a base, request,
		 * reason and finish entry. Not every kind has all four: camera, location, network and
		 * external storage do, while audio has request and reason entries split into recording and
		 * streaming, with no finish entry.
		 */
		public static final int permission_ext_storage = 2131230938;
		public static final int permission_ext_storage_request = 2131230941;
		public static final int permission_audio = 2131230929;
		public static final int permission_audio_recording_request = 2131230931;
		public static final int permission_location = 2131230942;
		public static final int permission_location_finish = 2131230943;
		public static final int permission_network = 2131230946;
		public static final int permission_network_finish = 2131230947;
		public static final int permission_camera_request = 2131230937;

		/**
		 * permission_title is the only permission entry not tied to a permission kind.
		 */
		public static final int permission_title = 2131230950;
		public static final int permission_ext_storage_reason = 2131230940;
		public static final int permission_ext_storage_finish = 2131230939;

		public static final int permission_audio_streaming_request = 2131230933;
		public static final int permission_audio_streaming_reason = 2131230932;
		public static final int permission_audio_recording_reason = 2131230930;

		public static final int permission_location_reason = 2131230944;
		public static final int permission_location_request = 2131230945;

		public static final int permission_network_reason = 2131230948;
		public static final int permission_network_request = 2131230949;

		public static final int permission_camera_reason = 2131230936;
		public static final int permission_camera_finish = 2131230935;
		public static final int permission_camera = 2131230934;

		/**
		 * The three color picker strings take the consecutive ids 2131230924 to 2131230926, in the
		 * value order cancel, default title, select.
		 */
		public static final int color_picker_default_title = 2131230925;
		public static final int color_picker_select = 2131230926;
		public static final int color_picker_cancel = 2131230924;

	}

	/**
	 * Two SeekBarPreference strings, held in their own class rather than in String. Their values,
	 * 2131427525 and 2131427526, lie outside the range of the String entries.
	 */
	public static final class Text {
		public static final int SeekBarPreference_summary = 2131427525;
		public static final int SeekBarPreference_title = 2131427526;
	}
}
