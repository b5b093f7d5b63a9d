package f0;

/** Observer of a z_2 owner's value. */
public interface i_2 {
    void onChanged(Object value);
}
