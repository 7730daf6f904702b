/*
 * Adds nothing; exposes NHelp's static helpers under another name.
 */
package evratix.framework.commonModel;

public class StaticHelper extends NHelp {
}
