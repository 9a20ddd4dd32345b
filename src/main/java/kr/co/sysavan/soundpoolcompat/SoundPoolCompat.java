/*
 * Non-instantiable final class with no members; the private constructor blocks construction.
 */
package kr.co.sysavan.soundpoolcompat;

public final class SoundPoolCompat
{
	private SoundPoolCompat()
	{
	}
}
