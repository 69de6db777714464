// Stand-in for the platform's operation message: the record it concerns and the text.
package kd.bos.entity.operate.result;

public interface IOperateInfo {

    Object getPkValue();

    String getMessage();
}
