package unnamed;

public enum PointFormat {
    UNCOMPRESSED((byte) 0),                //未压缩格式
    ANSIX962_COMPRESSED_PRIME((byte) 1),    //ANSI X9.62
    //压缩格式；椭圆曲线域为素数域
    ANSIX962_COMPRESSED_CHAR2((byte) 2);    //ANSI X9.62
    //压缩格式；椭圆曲线域为特征2域


    public final byte code;

    PointFormat(byte code) {
        this.code = code;
    }

}
