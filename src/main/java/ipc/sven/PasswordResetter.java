/*
 * Start-up task that hashes a pending admin password with a fresh salt, stores both base64-encoded
 * on the admin user, and then clears the pending value so the next start does not reset it again.
 * An empty value means nothing is pending and counts as success. A missing admin counts as
 * failure, and the Initializer then runs no later tasks.
 */
package ipc.sven;

import ipc.sven.db.tables.pojos.User;
import ipc.sven.user.IUserRepository;
import ipc.sven.utility.Passwords;
import ipc.sven.utility.PropertiesProvider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Makes new.password from fusion.properties the admin user's password, then removes the line
 * from the file.
 */
public class PasswordResetter implements ITask {
    static final Logger logger = LoggerFactory.getLogger(PasswordResetter.class);

    private PropertiesProvider _propertiesProvider;
    private IUserRepository _userRepository;

    public PasswordResetter(PropertiesProvider propertiesProvider, IUserRepository userRepository) {
        _propertiesProvider = propertiesProvider;
        _userRepository = userRepository;
    }

    @Override
    public boolean execute() {
        String newPassword = _propertiesProvider.getNewPassword();
        if (newPassword.isEmpty()) {
            return true;
        }
        User admin = _userRepository.getUser("admin");
        if (admin == null) {
            logger.error("There is no admin user to set the new password for.");
            return false;
        }
        // A new salt each time, so the same password never yields the same stored hash twice.
        byte[] salt = Passwords.getNextSalt();
        admin.setSalt(Passwords.base64Encode(salt));
        admin.setPassword(Passwords.base64Encode(Passwords.hash(newPassword.toCharArray(), salt)));
        _userRepository.updateUser(admin);
        // Cleared only after updateUser returns, so if the write throws, the line stays in place
        // for the next start.
        _propertiesProvider.clearNewPassword();
        logger.info("The admin password was set from new.password.");
        return true;
    }
}
