/**
 * Обработчик с пустыми реализациями по умолчанию.
 */
public class Action {
    /**
     * Empty defaults; subclasses override only what they need.
     */
    public void invoke(String argument) throws Exception {}

    public void perform() {}
}
