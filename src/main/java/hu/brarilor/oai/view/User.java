package hu.brarilor.oai.view;

import java.util.List;
import java.util.Vector;

/**
 * A logged in (or refused) user with the error messages of the last login attempt.
 */
public class User {
    private String login;
    private boolean valid = false;
    /**
     * A Vector, whose methods are synchronized. getErrors returns this same list, not a copy, so
     * later adds and clears show through.
     */
    private List errors = new Vector();

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public void addError(String error) {
        errors.add(error);
    }

    public void clearErrors() {
        errors.clear();
    }

    public List getErrors() {
        return errors;
    }
}
