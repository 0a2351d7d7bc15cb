/*
 * Only the nested Item carries data: a numeric id and an untyped auth_state.
 */
package rsd.auth.entity;

public class IotsResponse {

    public static class Item {
        public int id;
        // 未授权时为 null
        public Object auth_state;
    }
}
