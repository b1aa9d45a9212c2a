-- Stub server: schema and seed data (stand-in for the app's back-end server; loaded into an in-memory
-- H2 database each time the server starts). File columns hold "uploads/<Folder>/<file>", which the
-- server answers as HOST + "/uploads/<Folder>/<file>". Dates are text: yyyy-MM-dd, times HH:mm:ss.
-- Passwords are stored as the MD5 hex that the app sends.

CREATE TABLE company (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    company_type VARCHAR(20), name VARCHAR(100), property_type VARCHAR(20), logo VARCHAR(200),
    address VARCHAR(200), area VARCHAR(100), state VARCHAR(100), postcode VARCHAR(20), country VARCHAR(60),
    telephone VARCHAR(40), email VARCHAR(100), url VARCHAR(200), facebook VARCHAR(200), twitter VARCHAR(200),
    latitude VARCHAR(30), longitude VARCHAR(30), google_map VARCHAR(300), total_units VARCHAR(10),
    mgmt_name VARCHAR(100), mgmt_reg_no VARCHAR(40), mgmt_email VARCHAR(100), mgmt_telephone VARCHAR(40),
    mgmt_address VARCHAR(200), mgmt_area VARCHAR(100), mgmt_postcode VARCHAR(20), mgmt_state VARCHAR(100),
    mgmt_country VARCHAR(60),
    set_vehicle_no VARCHAR(1) DEFAULT '1', set_vehicle_type VARCHAR(1) DEFAULT '1', set_photo VARCHAR(1) DEFAULT '1',
    language VARCHAR(10) DEFAULT 'en'
);

CREATE TABLE security_assignment (security_company_id BIGINT, company_id BIGINT);

CREATE TABLE users (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    email VARCHAR(100), password_md5 VARCHAR(32), name VARCHAR(100), mobile VARCHAR(30), telephone VARCHAR(30),
    sex VARCHAR(1), nationality VARCHAR(60), identity_no VARCHAR(40), photo VARCHAR(200), language VARCHAR(10) DEFAULT 'en'
);

-- One row per role a user holds. condo_id is the neighbourhood the role works in (for residents and the
-- committee the same as company_id; for security users a neighbourhood their company guards).
CREATE TABLE user_role (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    user_id BIGINT, company_id BIGINT, condo_id BIGINT, role VARCHAR(20),
    job_position VARCHAR(60), committee_position VARCHAR(60), committee_start VARCHAR(20),
    committee_end VARCHAR(20), committee_status VARCHAR(1)
);

CREATE TABLE login_session (token VARCHAR(64) PRIMARY KEY, user_id BIGINT, role_id BIGINT, active BOOLEAN, created VARCHAR(20));

CREATE TABLE property (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    company_id BIGINT, block_street VARCHAR(60), unit_no VARCHAR(30), unit_block VARCHAR(20),
    unit_level VARCHAR(20), street VARCHAR(100), unit_status VARCHAR(1), occupancy_status VARCHAR(20)
);

CREATE TABLE residency (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    property_id BIGINT, user_id BIGINT, relationship VARCHAR(20), status VARCHAR(1), activation_code VARCHAR(20)
);

CREATE TABLE visit (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    tracking_no VARCHAR(20), visitor_token VARCHAR(40), company_id BIGINT, host_id BIGINT, property_id BIGINT,
    visitor_member_id BIGINT, created_by BIGINT, reg_form_type VARCHAR(20),
    name VARCHAR(100), email VARCHAR(100), contact_no VARCHAR(30), sex VARCHAR(1), nationality VARCHAR(60),
    identity_no VARCHAR(40), passport_no VARCHAR(40), photo VARCHAR(200), identity_photo VARCHAR(200),
    with_vehicle VARCHAR(1) DEFAULT 'N', vehicle_type VARCHAR(20), vehicle_no VARCHAR(20),
    visit_type VARCHAR(20), visit_purpose VARCHAR(60), checkin_type VARCHAR(20) DEFAULT 'INDIVIDUAL',
    total_visitor INT DEFAULT 0, other1 VARCHAR(100), other2 VARCHAR(100), other3 VARCHAR(100),
    other4 VARCHAR(100), other5 VARCHAR(100),
    visit_date VARCHAR(10), visit_time VARCHAR(8), depart_date VARCHAR(10), depart_time VARCHAR(8),
    start_date VARCHAR(10), end_date VARCHAR(10),
    sunday VARCHAR(1) DEFAULT 'N', monday VARCHAR(1) DEFAULT 'N', tuesday VARCHAR(1) DEFAULT 'N',
    wednesday VARCHAR(1) DEFAULT 'N', thursday VARCHAR(1) DEFAULT 'N', friday VARCHAR(1) DEFAULT 'N',
    saturday VARCHAR(1) DEFAULT 'N',
    sunday_time VARCHAR(8) DEFAULT '00:00:00', monday_time VARCHAR(8) DEFAULT '00:00:00',
    tuesday_time VARCHAR(8) DEFAULT '00:00:00', wednesday_time VARCHAR(8) DEFAULT '00:00:00',
    thursday_time VARCHAR(8) DEFAULT '00:00:00', friday_time VARCHAR(8) DEFAULT '00:00:00',
    saturday_time VARCHAR(8) DEFAULT '00:00:00',
    status VARCHAR(2), prev_status VARCHAR(2), remark VARCHAR(500), reference_no VARCHAR(40),
    check_in VARCHAR(19), check_out VARCHAR(19), personal_note VARCHAR(1000),
    unit_no VARCHAR(30), block_name VARCHAR(20), level_no VARCHAR(20), street_name VARCHAR(100),
    owner_name VARCHAR(100), created VARCHAR(19)
);

CREATE TABLE regular_visit_log (visit_id BIGINT, visit_date VARCHAR(10), created_by BIGINT);

CREATE TABLE extra_field (id BIGINT AUTO_INCREMENT PRIMARY KEY, company_id BIGINT, name VARCHAR(100));
CREATE TABLE extra_value (field_id BIGINT, visit_id BIGINT, field_value VARCHAR(500));

-- owner_kind USER: owner_id is a user id; VISIT: owner_id is a visit id.
CREATE TABLE device (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    owner_kind VARCHAR(10), owner_id BIGINT, company_id BIGINT, device_token VARCHAR(300), device_type VARCHAR(20),
    channel VARCHAR(60), enable VARCHAR(1), model VARCHAR(60), device_id VARCHAR(100)
);

-- Pushes the server would have sent, and the app's notification list.
CREATE TABLE notification (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    receiver_id BIGINT, sender_id BIGINT, device_token VARCHAR(300), title VARCHAR(200), message VARCHAR(1000),
    note_type VARCHAR(20), ref_id VARCHAR(20), created VARCHAR(19), is_read VARCHAR(1) DEFAULT 'N'
);

-- Mails the server would have sent.
CREATE TABLE email_outbox (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    action VARCHAR(60), template VARCHAR(60), recipient VARCHAR(200), recipient_name VARCHAR(100),
    payload VARCHAR(4000), created VARCHAR(19)
);

CREATE TABLE announcement (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    company_id BIGINT, sender_id BIGINT, title VARCHAR(200), content VARCHAR(10000), group_list VARCHAR(100),
    created VARCHAR(19)
);
CREATE TABLE announcement_state (announcement_id BIGINT, user_id BIGINT, is_read VARCHAR(1), deleted VARCHAR(1));

CREATE TABLE incident (id BIGINT AUTO_INCREMENT PRIMARY KEY, company_id BIGINT, name VARCHAR(100), priority VARCHAR(10));

CREATE TABLE report (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    company_id BIGINT, reporter_id BIGINT, incident_id BIGINT, title VARCHAR(200), priority VARCHAR(10),
    location_remark VARCHAR(10), location VARCHAR(200), remark VARCHAR(1000), photo VARCHAR(200),
    allow_share VARCHAR(1), resolved VARCHAR(1) DEFAULT 'N', created VARCHAR(19)
);
CREATE TABLE report_state (report_id BIGINT, user_id BIGINT, is_read VARCHAR(1), deleted VARCHAR(1));

CREATE TABLE emergency_contact (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    owner_id BIGINT, contact_user_id BIGINT, contact_type VARCHAR(20), selected VARCHAR(1), status VARCHAR(1),
    link_token VARCHAR(40)
);

CREATE TABLE important_contact (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    company_id BIGINT, parent_id BIGINT, contact_type VARCHAR(20), name VARCHAR(100), from_text VARCHAR(100),
    telephone VARCHAR(40), email VARCHAR(100), logo VARCHAR(200)
);

CREATE TABLE panic_event (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    company_id BIGINT, user_id BIGINT, property_id BIGINT, started VARCHAR(19), ended VARCHAR(19),
    latitude VARCHAR(30), longitude VARCHAR(30), location VARCHAR(200),
    photo1 VARCHAR(200), photo2 VARCHAR(200), photo3 VARCHAR(200), photo4 VARCHAR(200)
);

-- Documents of a neighbourhood; the server writes each body to uploads/Document/<file_name> at start.
CREATE TABLE document (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    company_id BIGINT, title VARCHAR(200), description VARCHAR(500), file_name VARCHAR(100), body VARCHAR(10000),
    created VARCHAR(19)
);

CREATE TABLE short_url (id BIGINT AUTO_INCREMENT PRIMARY KEY, long_url VARCHAR(2000));

-- ---------------------------------------------------------------------------------------------------
-- Seed data
-- ---------------------------------------------------------------------------------------------------

INSERT INTO company (id, company_type, name, property_type, logo, address, area, state, postcode, country,
    telephone, email, url, facebook, twitter, latitude, longitude, google_map, total_units,
    mgmt_name, mgmt_reg_no, mgmt_email, mgmt_telephone, mgmt_address, mgmt_area, mgmt_postcode, mgmt_state, mgmt_country)
VALUES
 (1, 'NEIGHBOURHOOD', 'Green Park Residences', 'HIGHRISE', 'uploads/Logo/green-park.png',
  '12 Jalan Hijau', 'Kuala Lumpur', 'Wilayah Persekutuan', '50450', 'Malaysia',
  '+60321110000', 'office@greenpark.example', 'http://greenpark.example', '', '', '3.1478', '101.6953', '', '8',
  'Green Park Management Sdn Bhd', 'GP-2011-001', 'mgmt@greenpark.example', '+60321110001',
  '12 Jalan Hijau, Level G', 'Kuala Lumpur', '50450', 'Wilayah Persekutuan', 'Malaysia'),
 (2, 'NEIGHBOURHOOD', 'Sunrise Villas', 'LANDED', 'uploads/Logo/sunrise.png',
  '1 Jalan Mawar', 'Petaling Jaya', 'Selangor', '46000', 'Malaysia',
  '+60378880000', 'office@sunrise.example', '', '', '', '3.1073', '101.6067', '', '4',
  'Sunrise Community Services', 'SR-2015-07', 'mgmt@sunrise.example', '+60378880001',
  '1 Jalan Mawar', 'Petaling Jaya', '46000', 'Selangor', 'Malaysia'),
 (3, 'SECURITY', 'Shield Security Sdn Bhd', '', 'uploads/Logo/shield.png',
  '88 Jalan Kawal', 'Kuala Lumpur', 'Wilayah Persekutuan', '50200', 'Malaysia',
  '+60322220000', 'ops@shield.example', 'http://shield.example', '', '', '3.1500', '101.7000', '', '0',
  'Shield Security Sdn Bhd', 'SS-2009-12', 'ops@shield.example', '+60322220000',
  '88 Jalan Kawal', 'Kuala Lumpur', '50200', 'Wilayah Persekutuan', 'Malaysia');
ALTER TABLE company ALTER COLUMN id RESTART WITH 10;

INSERT INTO security_assignment VALUES (3, 1), (3, 2);

INSERT INTO users (id, email, password_md5, name, mobile, telephone, sex, nationality, identity_no, photo) VALUES
 (1, 'resident@ineighbour.test', LOWER(RAWTOHEX(HASH('MD5', CAST('resident123' AS VARBINARY)))), 'Alice Tan', '+60121000001', '+60321000001', 'F', 'Malaysia', '900101-14-1001', NULL),
 (2, 'unitowner@ineighbour.test', LOWER(RAWTOHEX(HASH('MD5', CAST('unitowner123' AS VARBINARY)))), 'Bernard Lim', '+60121000002', '', 'M', 'Malaysia', '800202-14-1002', NULL),
 (3, 'owner@ineighbour.test', LOWER(RAWTOHEX(HASH('MD5', CAST('owner123' AS VARBINARY)))), 'Chong Wei', '+60121000003', '', 'M', 'Malaysia', '750303-14-1003', NULL),
 (4, 'staff@ineighbour.test', LOWER(RAWTOHEX(HASH('MD5', CAST('staff123' AS VARBINARY)))), 'Diana Raj', '+60121000004', '+60321110002', 'F', 'Malaysia', '880404-14-1004', NULL),
 (5, 'committee@ineighbour.test', LOWER(RAWTOHEX(HASH('MD5', CAST('committee123' AS VARBINARY)))), 'Edward Ng', '+60121000005', '', 'M', 'Malaysia', '820505-14-1005', NULL),
 (6, 'guard@ineighbour.test', LOWER(RAWTOHEX(HASH('MD5', CAST('guard123' AS VARBINARY)))), 'Farid Ahmad', '+60121000006', '', 'M', 'Malaysia', '910606-14-1006', NULL),
 (7, 'guardhs@ineighbour.test', LOWER(RAWTOHEX(HASH('MD5', CAST('guardhs123' AS VARBINARY)))), 'Grace Lee', '+60121000007', '', 'F', 'Malaysia', '920707-14-1007', NULL),
 (8, 'secadmin@ineighbour.test', LOWER(RAWTOHEX(HASH('MD5', CAST('secadmin123' AS VARBINARY)))), 'Hassan Ali', '+60121000008', '+60322220001', 'M', 'Malaysia', '780808-14-1008', NULL),
 (9, 'visitor@ineighbour.test', LOWER(RAWTOHEX(HASH('MD5', CAST('visitor123' AS VARBINARY)))), 'Ivy Wong', '+60121000009', '', 'F', 'Malaysia', '950909-14-1009', NULL),
 (10, 'sunrise.resident@ineighbour.test', LOWER(RAWTOHEX(HASH('MD5', CAST('sunrise123' AS VARBINARY)))), 'Jason Goh', '+60121000010', '', 'M', 'Malaysia', '851010-10-1010', NULL);
ALTER TABLE users ALTER COLUMN id RESTART WITH 100;

-- Alice (1) is a resident and also the committee's secretary with the STAFF role: the role chooser.
INSERT INTO user_role (user_id, company_id, condo_id, role, job_position, committee_position, committee_start, committee_end, committee_status) VALUES
 (1, 1, 1, 'RESIDENT', NULL, NULL, NULL, NULL, NULL),
 (1, 1, 1, 'STAFF', 'Secretary', 'Secretary', '2025-01-01 00:00:00', '2027-12-31 00:00:00', 'A'),
 (2, 1, 1, 'RESIDENTOWNER', NULL, NULL, NULL, NULL, NULL),
 (3, 1, 1, 'OWNER', 'Chairman', 'Chairman', '2024-01-01 00:00:00', '2027-12-31 00:00:00', 'A'),
 (4, 1, 1, 'STAFF', 'Property Manager', NULL, NULL, NULL, NULL),
 (5, 1, 1, 'COMMITTEE', 'Treasurer', 'Treasurer', '2025-01-01 00:00:00', '2027-12-31 00:00:00', 'A'),
 (6, 3, 1, 'SECGUARD', 'Security Guard', NULL, NULL, NULL, NULL),
 (7, 3, 1, 'SECGUARDHS', 'Head of Shift', NULL, NULL, NULL, NULL),
 (8, 3, 1, 'SECADMIN', 'Operations Manager', NULL, NULL, NULL, NULL),
 (9, NULL, NULL, 'VISITOR', NULL, NULL, NULL, NULL, NULL),
 (10, 2, 2, 'RESIDENT', NULL, NULL, NULL, NULL, NULL);

INSERT INTO property (id, company_id, block_street, unit_no, unit_block, unit_level, street, unit_status, occupancy_status) VALUES
 (1, 1, 'Block A', 'A-01-01', 'A', '01', NULL, 'R', 'OCCUPIED'),
 (2, 1, 'Block A', 'A-01-02', 'A', '01', NULL, 'V', 'VACANT'),
 (3, 1, 'Block A', 'A-02-01', 'A', '02', NULL, 'O', 'OCCUPIED'),
 (4, 1, 'Block A', 'A-02-02', 'A', '02', NULL, 'V', 'VACANT'),
 (5, 1, 'Block B', 'B-01-01', 'B', '01', NULL, 'O', 'OCCUPIED'),
 (6, 1, 'Block B', 'B-01-02', 'B', '01', NULL, 'V', 'VACANT'),
 (7, 1, 'Block B', 'B-02-01', 'B', '02', NULL, 'O', 'OCCUPIED'),
 (8, 1, 'Block B', 'B-02-02', 'B', '02', NULL, 'V', 'VACANT'),
 (9, 2, 'Jalan Mawar', '1', NULL, NULL, 'Jalan Mawar', 'O', 'OCCUPIED'),
 (10, 2, 'Jalan Mawar', '3', NULL, NULL, 'Jalan Mawar', 'V', 'VACANT'),
 (11, 2, 'Jalan Melur', '2', NULL, NULL, 'Jalan Melur', 'V', 'VACANT'),
 (12, 2, 'Jalan Melur', '4', NULL, NULL, 'Jalan Melur', 'V', 'VACANT');
ALTER TABLE property ALTER COLUMN id RESTART WITH 100;

INSERT INTO residency (property_id, user_id, relationship, status, activation_code) VALUES
 (1, 2, 'OWNER', 'A', 'ACT-0002'),
 (1, 1, 'MASTER_TENANT', 'A', 'ACT-0001'),
 (3, 3, 'OWNER', 'A', 'ACT-0003'),
 (5, 4, 'OWNER', 'A', 'ACT-0004'),
 (7, 5, 'OWNER', 'A', 'ACT-0005'),
 (9, 10, 'OWNER', 'A', 'ACT-0010');

INSERT INTO visit (id, tracking_no, visitor_token, company_id, host_id, property_id, visitor_member_id, created_by,
    reg_form_type, name, email, contact_no, sex, nationality, identity_no, with_vehicle, vehicle_type, vehicle_no,
    visit_type, visit_purpose, checkin_type, total_visitor, visit_date, visit_time, depart_date, depart_time,
    status, reference_no, check_in, check_out, unit_no, block_name, level_no, street_name, owner_name, created, remark) VALUES
 (1, 'TRK000001', 'vt1a2b3c4d5e6f', 1, 1, 1, 9, 9, 'PRE-REG', 'Ivy Wong', 'visitor@ineighbour.test', '+60121000009', 'F', 'Malaysia', '950909-14-1009', 'Y', 'CAR', 'WXY 1234',
  'ONE', 'FRIEND', 'INDIVIDUAL', 0, CAST(DATEADD('DAY', 1, CURRENT_DATE) AS VARCHAR), '15:00:00', NULL, NULL,
  'P', NULL, NULL, NULL, 'A-01-01', 'A', '01', NULL, 'Alice Tan', FORMATDATETIME(CURRENT_TIMESTAMP, 'yyyy-MM-dd HH:mm:ss'), NULL),
 (2, 'TRK000002', 'vt2b3c4d5e6f7a', 1, 1, 1, NULL, 1, 'INVITE', 'Sam Wong', 'sam@example.com', '+60131000002', 'M', 'Malaysia', '870202-10-2002', 'N', NULL, NULL,
  'ONE', 'Family', 'INDIVIDUAL', 0, CAST(CURRENT_DATE AS VARCHAR), '18:30:00', NULL, NULL,
  'A', NULL, NULL, NULL, 'A-01-01', 'A', '01', NULL, 'Alice Tan', FORMATDATETIME(CURRENT_TIMESTAMP, 'yyyy-MM-dd HH:mm:ss'), NULL),
 (3, 'TRK000003', 'vt3c4d5e6f7a8b', 1, 2, 1, NULL, 6, 'WALKIN', 'Ravi Kumar', NULL, '+60131000003', 'M', 'Malaysia', '790303-08-3003', 'Y', 'VAN', 'BKR 5521',
  'ONE', 'CARPENTER', 'GROUP', 1, CAST(CURRENT_DATE AS VARCHAR), FORMATDATETIME(DATEADD('HOUR', -1, CURRENT_TIMESTAMP), 'HH:mm:ss'), NULL, NULL,
  'I', 'P-07', FORMATDATETIME(DATEADD('HOUR', -1, CURRENT_TIMESTAMP), 'yyyy-MM-dd HH:mm:ss'), NULL, 'A-01-01', 'A', '01', NULL, 'Bernard Lim', FORMATDATETIME(CURRENT_TIMESTAMP, 'yyyy-MM-dd HH:mm:ss'), NULL),
 (4, 'TRK000004', 'vt4d5e6f7a8b9c', 1, 3, 3, NULL, 6, 'WALKIN', 'Mei Ling', NULL, '+60131000004', 'F', 'Malaysia', '930404-10-4004', 'N', NULL, NULL,
  'ONE', 'TUTOR', 'INDIVIDUAL', 0, CAST(CURRENT_DATE AS VARCHAR), FORMATDATETIME(DATEADD('HOUR', -3, CURRENT_TIMESTAMP), 'HH:mm:ss'), NULL, NULL,
  'O', 'P-02', FORMATDATETIME(DATEADD('HOUR', -3, CURRENT_TIMESTAMP), 'yyyy-MM-dd HH:mm:ss'), FORMATDATETIME(DATEADD('HOUR', -2, CURRENT_TIMESTAMP), 'yyyy-MM-dd HH:mm:ss'), 'A-02-01', 'A', '02', NULL, 'Chong Wei', FORMATDATETIME(CURRENT_TIMESTAMP, 'yyyy-MM-dd HH:mm:ss'), NULL),
 (5, 'TRK000005', 'vt5e6f7a8b9c0d', 1, 5, 7, NULL, 6, 'WALKIN', 'Tony Chan', NULL, '+60131000005', 'M', 'Malaysia', '700505-10-5005', 'N', NULL, NULL,
  'ONE', 'GAS', 'INDIVIDUAL', 0, CAST(DATEADD('DAY', -7, CURRENT_DATE) AS VARCHAR), '10:00:00', NULL, NULL,
  'B', NULL, NULL, NULL, 'B-02-01', 'B', '02', NULL, 'Edward Ng', FORMATDATETIME(CURRENT_TIMESTAMP, 'yyyy-MM-dd HH:mm:ss'), 'Tried to enter without a host.'),
 (6, 'TRK000006', 'vt6f7a8b9c0d1e', 2, 10, 9, 9, 9, 'PRE-REG', 'Ivy Wong', 'visitor@ineighbour.test', '+60121000009', 'F', 'Malaysia', '950909-14-1009', 'N', NULL, NULL,
  'ONE', 'FAMILY', 'INDIVIDUAL', 0, CAST(DATEADD('DAY', 2, CURRENT_DATE) AS VARCHAR), '11:00:00', NULL, NULL,
  'A', NULL, NULL, NULL, '1', NULL, NULL, 'Jalan Mawar', 'Jason Goh', FORMATDATETIME(CURRENT_TIMESTAMP, 'yyyy-MM-dd HH:mm:ss'), NULL),
 (7, 'TRK000007', 'vt7a8b9c0d1e2f', 1, 1, 1, NULL, 1, 'INVITE', 'Old Friend', 'old@example.com', '', 'M', 'Malaysia', '', 'N', NULL, NULL,
  'ONE', 'Friend', 'INDIVIDUAL', 0, CAST(DATEADD('DAY', -2, CURRENT_DATE) AS VARCHAR), '20:00:00', NULL, NULL,
  'A', NULL, NULL, NULL, 'A-01-01', 'A', '01', NULL, 'Alice Tan', FORMATDATETIME(CURRENT_TIMESTAMP, 'yyyy-MM-dd HH:mm:ss'), NULL),
 (9, 'TRK000009', 'vt9c0d1e2f3a4b', 1, 3, 3, NULL, 6, 'WALKIN', 'Kenny Ho', NULL, '+60131000009', 'M', 'Malaysia', '860909-10-9009', 'N', NULL, NULL,
  'ONE', 'DELIVERY', 'INDIVIDUAL', 0, CAST(DATEADD('DAY', -1, CURRENT_DATE) AS VARCHAR), '16:00:00', NULL, NULL,
  'PB', NULL, NULL, NULL, 'A-02-01', 'A', '02', NULL, 'Chong Wei', FORMATDATETIME(CURRENT_TIMESTAMP, 'yyyy-MM-dd HH:mm:ss'), 'Loitering near the car park.'),
 (10, 'TRK000010', 'vt0d1e2f3a4b5c', 1, 1, 1, NULL, 1, 'INVITE', 'Lina Chong', 'lina@example.com', '+60131000010', 'F', 'Malaysia', '910110-10-1010', 'N', NULL, NULL,
  'ONE', 'Friend', 'INDIVIDUAL', 0, CAST(CURRENT_DATE AS VARCHAR), '19:00:00', NULL, NULL,
  'P', NULL, NULL, NULL, 'A-01-01', 'A', '01', NULL, 'Alice Tan', FORMATDATETIME(CURRENT_TIMESTAMP, 'yyyy-MM-dd HH:mm:ss'), NULL);
INSERT INTO visit (id, tracking_no, visitor_token, company_id, host_id, property_id, created_by, reg_form_type, name, contact_no,
    sex, nationality, identity_no, visit_type, visit_purpose, start_date, end_date, monday, wednesday, friday,
    monday_time, wednesday_time, friday_time, status, unit_no, block_name, level_no, owner_name, created) VALUES
 (8, 'TRK000008', 'vt8b9c0d1e2f3a', 1, 2, 1, 2, 'INVITE', 'Siti Aminah', '+60131000008', 'F', 'Indonesia', 'B1234567',
  'REGULAR', 'CLEANER', CAST(DATEADD('DAY', -30, CURRENT_DATE) AS VARCHAR), CAST(DATEADD('DAY', 60, CURRENT_DATE) AS VARCHAR),
  'Y', 'Y', 'Y', '09:00:00', '09:00:00', '09:00:00', 'A', 'A-01-01', 'A', '01', 'Bernard Lim', FORMATDATETIME(CURRENT_TIMESTAMP, 'yyyy-MM-dd HH:mm:ss'));
ALTER TABLE visit ALTER COLUMN id RESTART WITH 100;

INSERT INTO extra_field (company_id, name) VALUES (1, 'Company / Organisation'), (2, 'Car colour');

INSERT INTO panic_event (id, company_id, user_id, property_id, started, ended, latitude, longitude, location) VALUES
 (1, 1, 2, 1, FORMATDATETIME(DATEADD('HOUR', -5, CURRENT_TIMESTAMP), 'yyyy-MM-dd HH:mm:ss'), FORMATDATETIME(DATEADD('HOUR', -4, CURRENT_TIMESTAMP), 'yyyy-MM-dd HH:mm:ss'),
  '3.1479', '101.6951', 'Block A, A-01-01');
ALTER TABLE panic_event ALTER COLUMN id RESTART WITH 100;

INSERT INTO notification (receiver_id, sender_id, title, message, note_type, ref_id, created, is_read) VALUES
 (1, 9, 'New Pre-Registration', 'Ivy Wong has pre-registered a visit to your unit.', 'VISITOR', '1', FORMATDATETIME(DATEADD('HOUR', -6, CURRENT_TIMESTAMP), 'yyyy-MM-dd HH:mm:ss'), 'N'),
 (1, 2, 'Panic alarm', 'Bernard Lim raised a panic alarm at Block A, A-01-01.', 'PANIC', '1', FORMATDATETIME(DATEADD('HOUR', -5, CURRENT_TIMESTAMP), 'yyyy-MM-dd HH:mm:ss'), 'N'),
 (1, 3, 'New announcement', 'Water supply interruption', 'ANNOUNCEMENT', '1', FORMATDATETIME(DATEADD('DAY', -1, CURRENT_TIMESTAMP), 'yyyy-MM-dd HH:mm:ss'), 'Y'),
 (6, 2, 'Panic alarm', 'Bernard Lim raised a panic alarm at Block A, A-01-01.', 'PANIC', '1', FORMATDATETIME(DATEADD('HOUR', -5, CURRENT_TIMESTAMP), 'yyyy-MM-dd HH:mm:ss'), 'N');

INSERT INTO emergency_contact (owner_id, contact_user_id, contact_type, selected, status, link_token) VALUES
 (1, 2, 'RESIDENT', 'Y', 'A', 'lk-1-2'),
 (1, 5, 'RESIDENT', 'Y', 'P', 'lk-1-5'),
 (1, 4, 'ADMIN', 'Y', 'A', 'lk-1-4'),
 (2, 1, 'RESIDENT', 'Y', 'A', 'lk-2-1'),
 (2, 4, 'ADMIN', 'Y', 'A', 'lk-2-4');

INSERT INTO announcement (id, company_id, sender_id, title, content, group_list, created) VALUES
 (1, 1, 3, 'Water supply interruption', 'Water supply to Block A and Block B will be interrupted on Saturday from 9 am to 1 pm for tank cleaning.',
  'ADMIN, RESIDENT, COMMITTEE, SECURITY', FORMATDATETIME(DATEADD('DAY', -1, CURRENT_TIMESTAMP), 'yyyy-MM-dd HH:mm:ss')),
 (2, 1, 4, 'Committee meeting', 'The monthly committee meeting is on Thursday at 8 pm in the function room.',
  'ADMIN, COMMITTEE', FORMATDATETIME(DATEADD('HOUR', -3, CURRENT_TIMESTAMP), 'yyyy-MM-dd HH:mm:ss'));
ALTER TABLE announcement ALTER COLUMN id RESTART WITH 100;
INSERT INTO announcement_state VALUES (1, 1, 'Y', 'N');

INSERT INTO incident (company_id, name, priority) VALUES
 (1, 'Fire', 'HIGH'), (1, 'Theft', 'HIGH'), (1, 'Noise', 'LOW'), (1, 'Illegal parking', 'MEDIUM'), (1, 'Others', 'LOW'),
 (2, 'Theft', 'HIGH'), (2, 'Others', 'LOW');

INSERT INTO report (id, company_id, reporter_id, incident_id, title, priority, location_remark, location, remark, allow_share, resolved, created) VALUES
 (1, 1, 1, 3, 'Noise', 'LOW', 'PUBLIC', 'Swimming pool', 'Loud music after midnight.', 'Y', 'N', FORMATDATETIME(DATEADD('DAY', -2, CURRENT_TIMESTAMP), 'yyyy-MM-dd HH:mm:ss')),
 (2, 1, 2, 4, 'Illegal parking', 'MEDIUM', 'MYUNIT', 'A-01-01', 'A car is parked in my lot.', 'N', 'N', FORMATDATETIME(DATEADD('HOUR', -8, CURRENT_TIMESTAMP), 'yyyy-MM-dd HH:mm:ss'));
ALTER TABLE report ALTER COLUMN id RESTART WITH 100;

INSERT INTO important_contact (id, company_id, parent_id, contact_type, name, from_text, telephone, email, logo) VALUES
 (1, 1, NULL, 'folder', 'Emergency Services', '', '', '', NULL),
 (2, 1, 1, 'contact', 'Police', 'Dang Wangi Police Station', '999', '', NULL),
 (3, 1, 1, 'contact', 'Fire and Rescue', 'Bomba Kuala Lumpur', '994', '', NULL),
 (4, 1, NULL, 'contact', 'Management Office', 'Green Park Management', '+60321110001', 'mgmt@greenpark.example', NULL),
 (5, 2, NULL, 'contact', 'Guard House', 'Sunrise Villas', '+60378880002', '', NULL);

INSERT INTO document (company_id, title, description, file_name, body, created) VALUES
 (1, 'House Rules', 'Rules for residents and visitors', 'house-rules.txt',
  'Green Park Residences - House Rules' || CHAR(10) || '1. Quiet hours are from 11 pm to 7 am.' || CHAR(10) || '2. Visitors register at the guard house.' || CHAR(10),
  FORMATDATETIME(DATEADD('DAY', -30, CURRENT_TIMESTAMP), 'yyyy-MM-dd HH:mm:ss')),
 (1, 'Renovation Guidelines', 'Working hours and deposits for renovation', 'renovation.txt',
  'Renovation works are allowed from 9 am to 5 pm on weekdays. A deposit is paid to the management office.' || CHAR(10),
  FORMATDATETIME(DATEADD('DAY', -10, CURRENT_TIMESTAMP), 'yyyy-MM-dd HH:mm:ss'));
