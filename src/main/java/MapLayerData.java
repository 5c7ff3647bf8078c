/**
 * Plain holder for an animation's tables, which Sprite fills; this class never fills its own
 * fields. Box tables hold one {left, top, right, bottom} rectangle per frame, and the left ones are
 * the right ones mirrored.
 */
public final class MapLayerData {

	short[] modules;
	short[][] frameParts;// 每个图块实际的坐标
	short[][] actionSequences;
	byte[] stepCounts;
	byte[][] leftHitBoxes;
	byte[][] leftAttackBoxes;
	byte[][] hitBoxes;
	byte[][] attackBoxes;
	byte[] imageIds;
}
