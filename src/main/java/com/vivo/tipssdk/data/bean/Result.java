package com.vivo.tipssdk.data.bean;

/**
 * 通用结果类
 * 用于表示请求操作的结果，要么成功（携带结果数据），要么失败（携带错误信息）
 *
 * @param <T> 成功时携带的数据类型
 */
public final class Result<T> {
    // 操作是否成功
    private boolean success = true;
    // 成功时的结果数据
    private T value;
    // 失败时的错误信息
    private Throwable error;

    /**
     * 私有构造方法，创建成功结果
     *
     * @param value 成功时的结果数据
     */
    private Result(T value) {
        this.value = value;
        success = true;
    }

    /**
     * 私有构造方法，创建失败结果
     *
     * @param error 失败时的错误信息
     */
    private Result(Throwable error) {
        this.error = error;
        success = false;
    }

    /**
     * 创建表示成功的结果对象
     *
     * @param value 成功时的数据
     * @param <T>   数据类型
     * @return 成功的 Result 对象
     */
    public static <T> Result<T> success(T value) {
        // A null value still produces a success result, so callers must check isSuccess rather
        // than test getValue for null.
        return new Result<>(value);
    }

    /**
     * 创建表示失败的结果对象
     *
     * @param error 失败时的错误信息
     * @param <T>   数据类型（未使用但需要泛型声明）
     * @return 失败的 Result 对象
     */
    public static <T> Result<T> failure(Throwable error) {
        // A null error still produces a failure; isSuccess is false whatever is passed, and
        // getValue stays null.
        return new Result<>(error);
    }

    /**
     * 判断结果是否成功
     *
     * @return 如果操作成功返回 true，否则返回 false
     */
    public boolean isSuccess() {
        return success;
    }

    /**
     * 获取成功时的结果数据
     * 注意：只有在操作成功时调用此方法才有意义
     *
     * @return 结果数据，可能为 null
     */
    public T getValue() {
        return value;
    }

    /**
     * 获取失败时的错误信息
     * 注意：只有在操作失败时调用此方法才有意义
     *
     * @return 错误信息，可能为 null
     */
    public Throwable getError() {
        return error;
    }
}
