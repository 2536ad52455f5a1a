/*
 * Unchecked exception with one fixed message reporting a failed secure-storage operation.
 */
package unnamed;

public final class SecureStorageException extends RuntimeException {
    public SecureStorageException() {
        super("本机安全存储操作失败，请重试或联系管理员；原有加密资料不会自动重置");
    }
}
