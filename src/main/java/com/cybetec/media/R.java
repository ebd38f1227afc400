package com.cybetec.media;

public final class R {
	private R() {}

	public static final class dimen {
		public static final int media_button_size = 0x7f0600cd;
		public static final int media_open_size = 0x7f0600ce;
		public static final int media_padding = 0x7f0600cf;
		public static final int progress_size = 0x7f0601a1;

		private dimen() {}
	}

	public static final class drawable {
		public static final int icon_play = 0x7f0700c4;
		public static final int media_fullscreen_in = 0x7f0700d0;
		public static final int media_fullscreen_out = 0x7f0700d1;
		public static final int media_pause = 0x7f0700d2;
		public static final int media_play = 0x7f0700d3;
		public static final int media_stop = 0x7f0700d4;
		public static final int seekbar_progress = 0x7f070102;

		private drawable() {}
	}
	
	public static final class id {
		public static final int media_ad_seekbar = 0x7f08012d;
		public static final int media_fullscreen = 0x7f08012e;
		public static final int media_play_pause = 0x7f08012f;
		public static final int media_seekbar = 0x7f080130;
		public static final int media_skip = 0x7f080131;
		public static final int media_stop = 0x7f080132;

		private id() {}
	}
	
	public static final class layout {
		public static final int audio_controller_bar = 0x7f0b001e;
		public static final int media_controller_bar = 0x7f0b0051;

		private layout() {}
	}
	
	public static final class string {
		public static final int error_player = 0x7f0e005e;
		public static final int error_player_video = 0x7f0e005f;
		public static final int error_title = 0x7f0e0060;
		public static final int media_skip = 0x7f0e007f;

		private string() {}
	}
	
	public static final class color {
		public static final int video_bg = 0x7f0500fb;

		private color() {}
	}
}
