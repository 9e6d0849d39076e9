/*
 * Colour helpers modelled on LESS functions, working on RGBA values with 0 to 255 channels and
 * alpha from 0 to 1. Lightness, hue and saturation changes convert to HSLA, adjust one field and
 * convert back with toRGBA, while fade, fadein and mix work on the RGBA channels directly. Each
 * helper returns a new RGBA and leaves its input unchanged.
 */
package telvabex.catdv.server.restapi.logic;

import telvabex.util.Log;

/**
 * emulates LESS colour functions
 */
public class CssColorUtils
{
	public static class RGBA
	{
		public int r,g,b;
		public double a;
		private String colorName;
		
		public RGBA(int r,int g,int b,double a)
		{
			this.r=r;
			this.g=g;
			this.b=b;
			this.a=a;
		}
		
		public RGBA(int r,int g,int b)
		{
			this(r,g,b,1.0);
		}
		
		public RGBA(String color)
		{
			// "#F80" doubles each digit to 255, 136, 0; "#FF000080" gives alpha 128/255, about
			// 0.502; 7 hex digits read as 6 with alpha 1.0, and 4 or 5 digits match no branch,
			// leaving all channels and alpha at 0.
			if(color.startsWith("#")) // #FF0000, plus #FF0000FF for with alpha
			{
				String rgb = color.substring(1);
				if(rgb.length()==3) // 3 digit format
				{
					r=Integer.parseInt(rgb.substring(0,1)+rgb.substring(0,1),16);
					g=Integer.parseInt(rgb.substring(1,2)+rgb.substring(1,2),16);
					b=Integer.parseInt(rgb.substring(2,3)+rgb.substring(2,3),16);
					a=1.0;
				}
				else if(rgb.length()>=6) // 6 digit format
				{
					r=Integer.parseInt(rgb.substring(0,2),16);
					g=Integer.parseInt(rgb.substring(2,4),16);
					b=Integer.parseInt(rgb.substring(4,6),16);
					if(rgb.length()==8) // 8 digit format
						a=Integer.parseInt(rgb.substring(6,8),16) / 255.0;
					else
						a=1.0;
				}
			}
			else // named color e.g. "white" ... 
			{
				// Only the name is kept, so r, g, b and a stay 0 and any HSL-based helper treats
				// the colour as transparent black.
				this.colorName = color; 
			}
		}
		public String toString() {
			return colorName==null ? "rgba("+r+","+g+","+b+","+a+")" : colorName;
		}
	}
	public static class HSLA
	{
		public double h,s,l,a;
		/**
		 * Standard RGB to HSL conversion; for example (0,0,255) gives max 1, min 0, l 0.5, s 1 and
		 * hue 4 sixths, which is 240 degrees.
		 */
		public HSLA(RGBA rgb)
		{
			double _r = rgb.r / 255.0, _g = rgb.g / 255.0, _b = rgb.b / 255.0;
			double max = Math.max(Math.max(_r,_g),_b);
			double min = Math.min(Math.min(_r,_g),_b);
			double d = max - min;
			
			this.l = (max + min) / 2;
			this.s = d != 0 ? (l > 0.5 ? d / (2 - max - min) : d / (max + min)) : 0;

			// The hue is first found in sixths of a turn relative to the largest channel, then
			// scaled to degrees below.
			if (d != 0)
			{
				if(max == _r) // max red?
					h = (_g - _b) / d + (_g < _b ? 6 : 0);
				else if(max == _g) // max green?
					h = (_b - _r) / d + 2;
				else
					h = (_r - _g) / d + 4;
				h = h / 6 * 360;
			}
			else
				h = 0;
			
			this.a = rgb.a;
		}
		
		public RGBA toRGBA() 
		{
			double m1, m2;
			// Converts h from degrees to a 0 to 1 fraction in place, and clamps s, l and a in
			// place, so a second call on the same object divides h again and gives a different
			// colour.
			this.h = (this.h % 360) / 360.0;
			this.s = constrain(this.s);
			this.l = constrain(this.l);
			this.a = constrain(this.a);
	
			// For l 0.5 and s 1 this gives m2 1 and m1 0.
			m2 = this.l <= 0.5 ? this.l * (this.s + 1) : this.l + this.s - this.l * this.s;
			m1 = this.l * 2 - m2;
			
			// Channels are truncated, not rounded; tracing pure red (h 0, m1 0, m2 1) gives r from
			// hue 1/3 as m2, g from hue 0 as m1, b from hue -1/3 wrapped to 2/3 as m1, so
			// (255,0,0).
			int r = (int)(hslaHue(this.h + 1.0 / 3.0, m1, m2) * 255.0);
			int g = (int)(hslaHue(this.h, m1, m2) * 255.0);
			int b = (int)(hslaHue(this.h - 1.0 / 3.0, m1, m2) * 255.0);
			return new RGBA(r,g,b,a);
		}
		
		private double hslaHue(double h, double m1, double m2) 
		{
			// Wraps the hue offset back into 0 to 1 after the plus or minus one third shift.
			h = h < 0 ? h + 1 : (h > 1 ? h - 1 : h);
			
			if(h * 6 < 1)
				return m1 + (m2 - m1) * h * 6;
			else if(h * 2 < 1)
				return m2;
			else if(h * 3 < 2)
				return m1 + (m2 - m1) * (2.0f / 3.0f - h) * 6;
			else
				return m1;
		}		
	}
	
	/**
	 * Fractional channel values are truncated toward zero.
	 */
	public static RGBA rgba(double r,double g,double b,double a)
	{
		return new RGBA((int)r,(int)g,(int)b,a);
	}
	
	public static double red(RGBA color)
	{
		return color.r;
	}
	
	public static double green(RGBA color)
	{
		return color.g;
	}
	
	public static double blue(RGBA color)
	{
		return color.b;
	}
	
	public static double alpha(RGBA color)
	{
		return color.a;
	}
	
	/**
	 * Alpha is set to percentage directly and not clamped, unlike fadein, where 0.8 plus 0.3
	 * clamps to 1.0.
	 */
	public static RGBA fade(RGBA color,double percentage)
	{
		return new RGBA(color.r,color.g,color.b,percentage);
	}
	
	public static RGBA fadein(RGBA color,double percentage)
	{
		return new RGBA(color.r,color.g,color.b,constrain(color.a + percentage));
	}

	/**
	 * percentage is a 0 to 1 fraction of lightness; darkening red by 0.1 moves l from 0.5 to 0.4,
	 * so m2 is 0.8 and red becomes (204,0,0).
	 */
	public static RGBA darken(RGBA color,double percentage)
	{
		HSLA hsla = new HSLA(color);
		hsla.l = constrain(hsla.l-percentage);
		return hsla.toRGBA();
	}
	
	public static RGBA lighten(RGBA color,double percentage)
	{
		HSLA hsla = new HSLA(color);
		hsla.l = constrain(hsla.l + percentage);
		return hsla.toRGBA();
	}
	
	public static RGBA spin(RGBA color,double angle)
	{
		HSLA hsla = new HSLA(color);
		// hue stays in degrees, toRGBA() does the conversion
		hsla.h = ((hsla.h + angle) % 360 + 360) % 360;
		return hsla.toRGBA();
	}
	
	private static double constrain(double d) 
	{
		return Math.min(1.0, Math.max(0.0, d));
	}
	
	/**
	 * percentage is the weight of color against referenceColor; mixing black into white at 0.5
	 * drops the weight to 0.3, so each channel is round(255 times 0.7), which is 179.
	 */
	public static RGBA mix(RGBA color,RGBA referenceColor,double percentage)
	{
		HSLA hsla = new HSLA(color);
		HSLA hslaRef = new HSLA(referenceColor);
		
		if(hsla.l<hslaRef.l)
			percentage*=0.6; // less weight when the reference colour is lighter
		
		RGBA mixed = new RGBA(mix(color.r,referenceColor.r,percentage),mix(color.g,referenceColor.g,percentage),mix(color.b,referenceColor.b,percentage),mix(color.a,referenceColor.a,percentage));	
		Log.debug("mix("+color+","+referenceColor+","+percentage+") -> "+mixed);
		return mixed;
	}
	
	private static int mix(int a,int b,double weight)
	{
		// Unlike toRGBA this rounds to the nearest integer.
		return (int)Math.round(a * weight + b * (1-weight));
	}
	
	private static double mix(double a,double b,double weight)
	{
		return a * weight + b * (1-weight);
	}
	
	/**
	 * With saturation 0, m1 equals m2, so all three channels become the same truncated l times
	 * 255.
	 */
	public static RGBA grayscale(RGBA color)
	{
		HSLA hsla = new HSLA(color);
		hsla.s=0;
		return hsla.toRGBA();
	}
	
	public static RGBA foreground(RGBA background)
	{
		HSLA hslBackground = new HSLA(background);
		// Backgrounds below 0.65 lightness get white text: (255,255,0) has l 0.5 and gets white,
		// (200,200,200) has l about 0.78 and gets black.
		if(hslBackground.l < 0.65)
			return new RGBA("#FFFFFF"); // white
		else
			return new RGBA("#000000"); // black
	}
}
