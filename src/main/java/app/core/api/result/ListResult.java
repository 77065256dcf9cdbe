package app.core.api.result;

/** A list the forum server returned, or its error message when it refused. */
public class ListResult<T> {
    public boolean success;
    public T data;
    public String errorMessage;

    public static <T> ListResult<T> of(T data) {
        ListResult<T> result = new ListResult<>();
        result.success = true;
        result.data = data;
        return result;
    }

    public static <T> ListResult<T> failed(String errorMessage) {
        ListResult<T> result = new ListResult<>();
        result.errorMessage = errorMessage;
        return result;
    }
}
