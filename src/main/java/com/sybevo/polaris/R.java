package com.sybevo.polaris;

public final class R {
	public static final class anim {
		public static final int polaris__grow_fade_in_from_bottom=0x7f040006;
		public static final int polaris__shrink_fade_out_to_bottom=0x7f040007;
	}
	public static final class color {
		public static final int polaris__primary=0x7f080000;
		public static final int polaris__secondary=0x7f080001;
	}
	public static final class dimen {
		public static final int polaris__font_size_normal=0x7f090004;
		public static final int polaris__font_size_small=0x7f090003;
		public static final int polaris__spacing_large=0x7f090002;
		public static final int polaris__spacing_normal=0x7f090001;
		public static final int polaris__spacing_small=0x7f090000;
	}
	public static final class drawable {
		public static final int mapa_serce_01=0x7f020081;
		public static final int mapa_serce_01_2=0x7f020082;
		public static final int polaris__arrow_to_right=0x7f0200bd;
		public static final int polaris__btn_map_overlay=0x7f0200be;
		public static final int polaris__btn_map_overlay_focused=0x7f0200bf;
		public static final int polaris__btn_map_overlay_normal=0x7f0200c0;
		public static final int polaris__btn_map_overlay_pressed=0x7f0200c1;
		public static final int polaris__ic_map_locate=0x7f0200c2;
		public static final int polaris__map_callout_bottom_anchor=0x7f0200c3;
		public static final int polaris__map_callout_bottom_anchor_focused=0x7f0200c4;
		public static final int polaris__map_callout_bottom_anchor_normal=0x7f0200c5;
		public static final int polaris__map_callout_bottom_anchor_pressed=0x7f0200c6;
		public static final int polaris__map_callout_left_cap=0x7f0200c7;
		public static final int polaris__map_callout_left_cap_focused=0x7f0200c8;
		public static final int polaris__map_callout_left_cap_normal=0x7f0200c9;
		public static final int polaris__map_callout_left_cap_pressed=0x7f0200ca;
		public static final int polaris__map_callout_right_cap=0x7f0200cb;
		public static final int polaris__map_callout_right_cap_focused=0x7f0200cc;
		public static final int polaris__map_callout_right_cap_normal=0x7f0200cd;
		public static final int polaris__map_callout_right_cap_pressed=0x7f0200ce;
	}
	public static final class id {
		public static final int polaris__callout=0x7f0e00c7;
		public static final int polaris__content=0x7f0e00c9;
		public static final int polaris__content_container=0x7f0e00c8;
		public static final int polaris__disclosure=0x7f0e00cc;
		public static final int polaris__subtitle=0x7f0e00cb;
		public static final int polaris__title=0x7f0e00ca;
	}
	public static final class interpolator {
		public static final int polaris__decelerate_cubic=0x7f060000;
		public static final int polaris__decelerate_quint=0x7f060001;
	}
	public static final class layout {
		public static final int polaris__map_callout_view_merge=0x7f03001f;
		public static final int polaris__user_tracking_button=0x7f030020;
	}
	public static final class plurals {
		public static final int polaris__cluster_snippet=0x7f0b0000;
	}
	public static final class string {
		public static final int polaris__locate_myself=0x7f0a0000;
		public static final int polaris__unable_to_locate_you=0x7f0a0001;
	}
	public static final class style {
		public static final int TextAppearance_Polaris=0x7f0c0000;
		public static final int TextAppearance_Polaris_MapCallout=0x7f0c0001;
		public static final int TextAppearance_Polaris_MapCallout_Subtitle=0x7f0c0003;
		public static final int TextAppearance_Polaris_MapCallout_Title=0x7f0c0002;
	}
}
