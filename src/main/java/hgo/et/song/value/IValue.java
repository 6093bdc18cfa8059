/*
 * Shared constants: a length limit and the rocker styles that CRocker's Move and its bitmap loader
 * switch on.
 */
package hgo.et.song.value;

public interface IValue {
	// System
	static final int MAX_LENGTH = 1024;
	// Rocker
	static final int ROCKER_STYLE_NONE = 0x0010;
	static final int ROCKER_STYLE_LANDSCAPE = 0x0011;
	static final int ROCKER_STYLE_PORTRAIT = 0x0012;
	static final int ROCKER_STYLE_ALL = 0x0013;
	static final int ROCKER_STYLE_LOCK = 0x0014;
}
