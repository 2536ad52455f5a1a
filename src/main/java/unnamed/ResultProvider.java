package unnamed;

public interface ResultProvider extends Callback2 {
    Object getResult();
}
