-- Sample data for the tests and the example, loaded by start-postgres.sh as user postgres.
-- Two tenant databases whose comments hold their manifests, a schema of its own in the first,
-- the login role cgm and the module role ambulance (their passwords come in the variables
-- cgm_password and ambulance_password).
CREATE ROLE cgm LOGIN PASSWORD :'cgm_password';
CREATE ROLE ambulance LOGIN PASSWORD :'ambulance_password';

CREATE DATABASE ais0f1e2d3c4b5a69788796a5b4c3d2e1f0;
COMMENT ON DATABASE ais0f1e2d3c4b5a69788796a5b4c3d2e1f0 IS
    '<aisDb><aisType>PCDOKTOR</aisType><aisUrl>cache://localhost/SAMPLE</aisUrl></aisDb>';

CREATE DATABASE ais1234567890abcdef1234567890abcdef;
COMMENT ON DATABASE ais1234567890abcdef1234567890abcdef IS
    '<aisDb><aisType>CLINIC</aisType><aisUrl>http://clinic.example/ais</aisUrl></aisDb>';

\connect ais0f1e2d3c4b5a69788796a5b4c3d2e1f0
CREATE SCHEMA ambulance AUTHORIZATION ambulance;
