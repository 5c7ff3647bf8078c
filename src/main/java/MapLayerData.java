/**
 * Plain holder for layer tables; this class never fills its own fields.
 */
public final class MapLayerData {

	short[] indexTable;
	short[][] tileIndices;// 每个图块实际的坐标
	short[][] tileFlags;
	byte[] colorData;
	byte[][] paletteIndices;// 色调
	byte[][] animFrames;// 动画帧，array[],index(随机),animFrames[][index++]
	byte[][] frameOffsets;
	byte[][] collisionMask;
	byte[] rowCounts;
}
