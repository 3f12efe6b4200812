package uk.co.velsaza.swansea;

public final class R
{
	public static final class color
	{
		public static final int red_bg = 0x7f010000;
	}

	public static final class drawable
	{
		public static final int bowl = 0x7f020000;

		public static final int tab_basket = 0x7f020001;

		public static final int tab_find = 0x7f020002;

		public static final int tab_home = 0x7f020003;

		public static final int tab_list = 0x7f020004;

		public static final int tab_rewards = 0x7f020005;
	}

	public static final class mipmap
	{
		public static final int ic_launcher = 0x7f030000;
	}

	public static final class style
	{
		public static final int AppTheme = 0x7f040000;
	}
}
