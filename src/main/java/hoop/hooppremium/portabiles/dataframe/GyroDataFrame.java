package hoop.hooppremium.portabiles.dataframe;

/**
 * A frame with gyroscope values (raw sensor counts).
 */
public interface GyroDataFrame {
    double getGyroX();

    double getGyroY();

    double getGyroZ();
}
